/*
 * Answers text-lookup requests from the shared language bundle. get-string gathers the optional
 * parameters p1 to p10 and delegates to the static getText, which fills placeholders, replaces
 * local variables and trims. get-all-strings walks every bundle key, expands values that contain
 * '[' through a TextReplacer and, when a filter is given, keeps only keys for which the predicate
 * holds with the variable textcode bound to the key. A missing key makes getText log an error and
 * return null.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.language.LanguageBundle;
import com.vellatra.cbinfo.language.TextReplacer;
import com.vellatra.jdaf.expression.ArrayAdapter;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class LanguageHandler implements RequestHandlerInterface
{
	//Operations
	//get-string: input Row key,p1...p10     returns Column value
	//Translates a key to text using the language resources
	
	//get-all-strings: input Row with optional filter     returns RowList key,value
	//Returns all keys and values from the used language file; a filter is evaluated against textcode
	private static final String TEXTS = "texts";
	private static final String KEY = "key";
	private static final String VALUE = "value";
	private static final int  MAX_PARM = 10;
	private static final String FILTER = "filter";
	private static final JdafLogger logger = new JdafLogger(LanguageHandler.class);
	/**
	 * Shared metadata for the single value column that get-string returns.
	 */
	private static final ColumnMetadata cm = new ColumnMetadata(VALUE, 5);

	@Override
	public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception
	{
		String operationName = req.getOperationName();
		if(operationName.equalsIgnoreCase("get-string")) {Row ir = req.getInput().toRow(); return getString(ir);}
		if(operationName.equalsIgnoreCase("get-all-strings")){Row ir = req.getInput().toRow(); return getStrings(ir);}
		throw new Exception("Unknown operation: "+ req.getOperationName());
	}

	private PCollection getString(Row ir) throws Exception
	{
		     String key = ir.column(KEY).toString();
		     List<String> parms = new ArrayList<String>();
		    	 // Absent parameter names are skipped rather than left as gaps. With only p1="a"
		    	 // and p3="c" present, the array is {"a","c"}, so the p3 value ends up at index 1.
		    	 for(int i=0; i<MAX_PARM; i++)
		    	 { String pName = "p"+(i+1);
		    	   if(ir.metadata().columnExist(pName))
		    	   {String s = ir.column(pName).toString();
		    	    parms.add(s);
		    	   }
		    	 }
		     String[] p = null;
		     // With no parameters, null is passed instead of an empty array.
		     if(parms.size()>0)
		     {
		    	 p = new String[parms.size()];
		    	 for(int i=0; i<p.length; i++) p[i] = parms.get(i);   
		     }		     
		     // The returned value is null for an unknown key, so the Column then holds null.
		     String returnValue= getText(key, p);
		     Column result = new Column(cm);
		     result.set(returnValue);
		     return result;
	}

	private PCollection getStrings(Row ir) throws Exception
	{  String filter = "";
	   Predicate pred = null;  
	   // An absent or empty filter leaves pred null, and every key is listed.
	   if(ir.columnExists(FILTER))
	   {filter = ir.column(FILTER).toString();
	    if(filter != null && !filter.equals(""))
	    pred = new Predicate(filter);
	   }
	   LanguageBundle lang = GlobalRessources.getInstance().getLanguageBundle();
	   TextReplacer tr = new TextReplacer(GlobalRessources.getInstance().getLanguageBundle());
	   ColumnMetadata[] cm = {new ColumnMetadata(KEY, 5), new ColumnMetadata(VALUE, 5)}; 
	   RowMetadata rm = new RowMetadata(TEXTS, cm);
	   RowList rl = rm.createRowList();
	   Enumeration keys = lang.getKeys();
	   ArrayAdapter values = new ArrayAdapter();
	   while(keys .hasMoreElements())
	   {String key = (String)keys.nextElement();
	    String value = lang.getString(key);
	    // Only values containing '[' go through the TextReplacer; the second argument labels the
	    // source in its messages.
	    if(value.indexOf('[')>=0) value = tr.replace( value,  "LanguageHandler.getStrings");
	    if(pred == null)
	    { Row r = rl.createRow(); 
	      r.column(KEY).set(key);
	      r.column(VALUE).set(value);
	    } 
	    else
	    {values.setArrays(new String[]{"textcode"}, new String[]{key});
	     if(pred.evaluate(values)) 
	     {Row r = rl.createRow(); 
	      r.column(KEY).set(key);
	      r.column(VALUE).set(value);
	     }
	    }
	   }		  
	   return rl;
	}

	public static String getText(String key) throws Exception
	{
		return getText(key, null);
	}
	
	/**
	 * Placeholders are filled first, then configuration local variables are replaced, then the
	 * result is trimmed. An unknown key returns null after being logged.
	 */
	public static String getText(String key, String[] params) throws Exception 
	{
		String returnValue=null;
		LanguageBundle lang= GlobalRessources.getInstance().getLanguageBundle();
		if (lang.containsKey(key))
		{
			returnValue=lang.getStringWithPlaceholders(key, params);
			//Replace local variables
			returnValue= GlobalRessources.getInstance().getCBInfoParam().replaceLocalVars(returnValue);
			if (returnValue!=null) returnValue=returnValue.trim();
		}
		else { logmissingtext(key, "LanguageHandler#getString"); }
		return returnValue;
	}

	private static void logmissingtext(String key, String source)
	{
		//Missing '.description' keys are not logged
		if (!key.endsWith(".description"))
			logger.error("'[text:"+key+"]' has no definition!"+((source!=null)?(" (in '"+FileNames.replaceWrongSeparators(source)+"')"):""));
	}
}
