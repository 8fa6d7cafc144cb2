/*
 * Handles "format-request" by running another request and formatting its output with a named
 * presentation. The input row names the handler and operation to run and is passed on whole as
 * that request's input. The output must be a RowList, and the presentation is the one named in the
 * input, or else the one matching the RowList's own name. Presentations are read from XML files
 * inside the presentation directory and reloaded when the document cache reports that a file
 * changed.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.datasource.presentation.Presentation;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.ParamAdapter;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.request.server.RequestManager;
import com.vellatra.jdaf.session.server.SessionState;

import java.io.File;

public class PresentationHandler implements RequestHandlerInterface {

	public PCollection execute(SessionState sessionState, SimpleRequest req,	PCollection lastResult) throws Exception {
		PCollection result = null;
		if(req.getOperationName().equalsIgnoreCase("format-request")) {
			result = format(sessionState, req.getInput().toRow(), lastResult);
			if(result != null) {
				// The name keeps the operation name as received, for example
				// "presentation.FORMAT-REQUEST".
				result.setName("presentation."+req.getOperationName());
			}
			return result;
		} else {
			throw new Exception("Invalid operation '"+req.getOperationName()+"'");
		}
	}

	private PCollection format(SessionState sessionState, Row input, PCollection lastResult) throws Exception {
		if(!input.columnExists("handler")) {
			throw new Exception("Column 'handler' missing in input");
		}
		if(!input.columnExists("operation")) {
			throw new Exception("Column 'operation' missing in input");
		}

		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();

		// Handler and operation are trimmed, and a presentation that is blank after trimming
		// counts as absent.
		String handlerName = input.column("handler").toString().trim();
		String operationName = input.column("operation").toString().trim();
		String presentationName = null;
		if(input.columnExists("presentation")) {
			presentationName = input.column("presentation").toString(); 
			presentationName = presentationName.trim();
			if(presentationName.equals("")) {
				presentationName = null;
			}
		}
		
		
		RequestManager reqMan = sessionState.getRequestManager();
		SimpleRequest req = new SimpleRequest(handlerName, operationName);
		req.setInput(input);
		// The inner request runs through the session's request manager and receives the same
		// lastResult.
		SimpleRequest outReq = reqMan.execute(req, lastResult).toSimpleRequest();
		if(outReq.getOutput() == null) {
			throw new Exception("No output");
		}
		if(!outReq.getOutput().isRowList()) {
			throw new Exception("Only RowList object supported");
		}
		
		RowList rl = outReq.getOutput().toRowList();
		if(presentationName == null) {
			// With no presentation column and a RowList named "orders", the presentation file
			// looked up is orders.xml.
			presentationName = rl.getName();
		}
	
		Presentation p = getPresentation(presentationName);
		
		// Default values for formatting come from the input row and the global parameters,
		// combined in that order.
		ValueInterface defaultValues = new CascadingAdapter(new RowAdapter(input), new ParamAdapter(param));
		
		PCollection result = p.format(outReq.getOutput().toRowList(), defaultValues);
		return result;
	}
	
	private Presentation getPresentation(String name) throws Exception {
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		String filename = FileNames.getAbsPresentationFilename(param, name + ".xml");
		if(!isInsidePresentationDir(param, filename)) {
			throw new Exception("Invalid presentation '"+name+"'");
		}
		// Reloads the presentation from its file when the document cache reports the file as
		// modified, deleted or new; otherwise the already loaded copy is returned.
		if(GlobalRessources.getInstance().getDocumentCache().isModifiedDeletedNew(filename)) {
			GlobalRessources.getInstance().getPresentationManager().loadSinglePresentation(name, filename, GlobalRessources.getInstance().getDocumentCache());
		}
		return GlobalRessources.getInstance().getPresentationManager().getPresentation(name);
	}

	/**
	 * Compares canonical paths, so a name with ".." parts or links that resolves outside the
	 * presentation directory is rejected. The added trailing separator keeps a sibling such as
	 * /data/pres2/a.xml from passing for the base /data/pres.
	 */
	private boolean isInsidePresentationDir(CBInfoParam param, String filename) throws Exception {
		String base = new File(FileNames.getAbsPresentationFilename(param, "")).getCanonicalPath();
		String path = new File(filename).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

}
