/*
 * Handles the single "format-request" operation by running a nested request, named by the input's
 * handler and operation columns, through the session's request manager, then formatting its
 * RowList result with a presentation loaded from an XML file. The presentation name comes from the
 * input's presentation column or, when that is absent or blank, from the name of the returned
 * RowList. A presentation file is reloaded only when the document cache reports it modified,
 * deleted or new. The formatted output is named "presentation." followed by the operation name.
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
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.request.server.RequestManager;
import com.vellatra.jdaf.session.server.SessionState;

public class PresentationHandler implements RequestHandlerInterface {
	private static final String INCLUDEGEOMETRY = "includegeometry";

	@Override
	public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {
		PCollection result = null;
		// The operation match ignores case; any other operation name falls through to the
		// exception below.
		if (req.getOperationName().equalsIgnoreCase("format-request")) {
			result = format(sessionState, req.getInput().toRow(), lastResult);
			// A null result from the presentation is passed back unnamed instead of failing.
			if (result != null)
				result.setName("presentation." + req.getOperationName());
			return result;
		}
		throw new Exception("Invalid operation '" + req.getOperationName() + "'");
	}

	private PCollection format(SessionState sessionState, Row input, PCollection lastResult) throws Exception {
		// Look for mandatory request columns
		if (!input.columnExists("handler"))
			throw new Exception("Column 'handler' missing in input");
		if (!input.columnExists("operation"))
			throw new Exception("Column 'operation' missing in input");
		// Global configuration
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		// Initialize variables from config and input
		String handlerName = input.column("handler").toString().trim();
		String operationName = input.column("operation").toString().trim();
		// Defaults to "skip-line" when the column is absent; the value is handed unchanged to
		// Presentation.format.
		String conditionBehavior = (input.columnExists("conditionbehavior") ? input
				.column("conditionbehavior").toString().trim() : "skip-line");
		// False when the column is absent; otherwise StringUtil.isTrue decides from its text.
		boolean includeGeometry = input.columnExists(INCLUDEGEOMETRY) ? StringUtil.isTrue(input.column(
			INCLUDEGEOMETRY).toString()) : false;
			
		String presentationName = null;
		if (input.columnExists("presentation")) {
			presentationName = input.column("presentation").toString();
			presentationName = presentationName.trim();
			// A blank name after trimming counts as absent, so the RowList name is used further
			// down.
			if (presentationName.equals(""))
				presentationName = null;
		}

		// Get data
		RequestManager reqMan = sessionState.getRequestManager();
		// The whole input row, including the handler, operation and presentation columns, becomes
		// the nested request's input, and lastResult is passed on unchanged.
		SimpleRequest req = new SimpleRequest(handlerName, operationName);
		req.setInput(input);
		SimpleRequest outReq = reqMan.execute(req, lastResult).toSimpleRequest();
		// Retrieve data and check if it is acceptable to format
		if (outReq.getOutput() == null)
			throw new Exception("No output");
		// Only a RowList can be formatted; a single Row or any other PCollection output throws.
		if (!outReq.getOutput().isRowList())
			throw new Exception("Only RowList object supported");
		// Use input presentation name or get the presentation name from the
		// result
		// RowList
		RowList rl = outReq.getOutput().toRowList();
		if (presentationName == null)
			presentationName = rl.getName();
		// Retrieve the requested presentation
		Presentation p = getPresentation(presentationName);
		// Create default values
		ValueInterface defaultValues = new CascadingAdapter(new RowAdapter(input), new ParamAdapter(param));
		// Create output
		PCollection result = p.format(outReq.getOutput().toRowList(), defaultValues, conditionBehavior,
			includeGeometry);
		return result;
	}

	private Presentation getPresentation(String name) throws Exception {
		// The file name is the presentation name plus ".xml", resolved by FileNames against the
		// configuration; for example "orders" becomes the absolute path of "orders.xml".
		String filename = FileNames.getAbsPresentationFilename(GlobalRessources.getInstance().getCBInfoParam(), name
				+ ".xml");
		// Without a reported change the presentation manager's already loaded copy is returned as
		// is.
		if (GlobalRessources.getInstance().getDocumentCache().isModifiedDeletedNew(filename)) {
			GlobalRessources.getInstance().getPresentationManager().loadSinglePresentation(name, filename,
				GlobalRessources.getInstance().getDocumentCache());
		}
		return GlobalRessources.getInstance().getPresentationManager().getPresentation(name);
	}
}
