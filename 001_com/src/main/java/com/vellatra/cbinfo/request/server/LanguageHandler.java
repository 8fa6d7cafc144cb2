/*
 * Answers the "get-string" operation. It reads a key and up to ten placeholder values, p1 to p10,
 * from the request's input row and looks the key up in the global language bundle with those
 * values. Local variables in the found text are then expanded and the text is trimmed. The reply
 * is a single column named "value", which holds null when the bundle has no entry for the key.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

import java.util.MissingResourceException;
import java.util.Vector;

/**
 * The responsibility of this RequestHandler is to return translated strings when given
 * a key to be translated.
 * This Handler wraps a call to getStringWithPlaceholders in GlobalRessources.getInstance().getLanguageBundle()
 */
public class LanguageHandler implements RequestHandlerInterface{
	private static final String KEY = "key";
	private static final int MAX_PARM = 10;
	/**
	 * Metadata shared by every result column this handler builds.
	 */
	private static final ColumnMetadata cm = new ColumnMetadata("value", 5);


	public PCollection execute(SessionState sessionState,
			SimpleRequest req, PCollection lastResult) throws Exception {

		String operationName = req.getOperationName();
		// The operation name is matched without regard to case.
		if(operationName.equalsIgnoreCase("get-string")) {
			Row ir = req.getInput().toRow();
			return getString(ir);
		} else {
			throw new Exception("Unknown operation: "+req.getOperationName());
		} 
	}

	private PCollection getString(Row ir) throws Exception {
		String key = ir.column(KEY).toString();
		Vector<String> parms = new Vector<String>();

		// Gaps are skipped: with only p1 and p3 present, the array holds two entries and p3's
		// value becomes the second.
		for (int i = 0; i < MAX_PARM ; i++) {
			String pName = "p"+(i+1);
			if(ir.metadata().columnExist(pName)) {
				parms.add(ir.column(pName).toString());
			}
		}
		// Stays null when no p-columns exist, so the bundle receives null rather than an empty
		// array.
		String[] p = null;
		
		if(parms.size() > 0) {
			p = new String[parms.size()];
			
			for (int i = 0; i < p.length; i++) {
				p[i] = parms.get(i);
			}
		}
		
		String returnValue = null;
		
		try {
			returnValue = GlobalRessources.getInstance().getLanguageBundle().getStringWithPlaceholders(key, p);
			
			if(returnValue != null) {
				returnValue = GlobalRessources.getInstance().getCBInfoParam().replaceLocalVars(returnValue);
			}
		} catch (MissingResourceException e) {
			// No translation found, return null
		}
		// Trimming happens after local variable replacement, so it also removes whitespace that
		// the replacement produced.
		if(returnValue != null) {
			returnValue = returnValue.trim();
		}
		Column result = new Column(cm);
		result.set(returnValue);
		return result;
	}

}
