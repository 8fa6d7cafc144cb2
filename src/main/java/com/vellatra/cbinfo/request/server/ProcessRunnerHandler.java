/*
 * Handles the run operation: it checks both parameters and gets the named process from a
 * ProcessManager. Managers are cached per process file in the global collection and rebuilt when
 * the document cache reports a change. Spatial query processes run through their own execute with
 * the map SRS, the result format and the input's session. Any other process runs on the input row
 * alone.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.dataprocess.configuration.ProcessManager;
import com.vellatra.cbinfo.dataprocess.configuration.ProcessManagerCollection;
import com.vellatra.cbinfo.dataprocess.impl.squery.SpatialQueryProcess;
import com.vellatra.cbinfo.dataprocess.interfaces.Process;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.pub.RequestConst;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.ParamAdapter;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;
import com.vellatra.jdaf.xml.DocumentCache;

import java.io.File;

import org.w3c.dom.Document;

/**
 * Runs a configured process. The input names a process file in the queries directory
 * ("processfile", [cbinfo.queries.dir]/&lt;processfile&gt;.xml, with &lt;processtype&gt; and
 * &lt;process name processtype&gt; elements) and a process in it ("process"); the process gets the
 * request's input and its result is returned.
 */
public class ProcessRunnerHandler implements RequestHandlerInterface
{
	private final static String PROCESSFILE = "processfile";
	private final static String PROCESS = "process";
	private final static String RESULT = "result";

	public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception
	{
		String operationName = req.getOperationName();
		if (operationName.equalsIgnoreCase(RequestConst.PROCESSHANDLER_RUN))
			return run(req.getInput().toRow());

		throw new Exception("Unknown operation: " + operationName);
	}

	private PCollection run(Row input) throws Exception
	{
		String processfile = input.columnExists(PROCESSFILE) ? input.column(PROCESSFILE).toString() : null;
		String processName = input.columnExists(PROCESS) ? input.column(PROCESS).toString() : null;
		// Missing and empty parameters are rejected alike, before any file is opened.
		if (processfile == null || processfile.equals(""))
			throw new Exception("Parameter '" + PROCESSFILE + "' missing");
		if (processName == null || processName.equals(""))
			throw new Exception("Parameter '" + PROCESS + "' missing");

		Process process = getProcessManager(processfile).getProcess(processName);
		Object result;
		if (process instanceof SpatialQueryProcess)
		{
			// A spatial query runs as spatialquery2 runs it, in the input's session; its formatted result is answered.
			CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
			PComposite[] r = ((SpatialQueryProcess) process).execute(input, new CascadingAdapter(new RowAdapter(input), new ParamAdapter(param)),
					param.getLocalStringValue("cbinfo.map.srs"), param.getLocalStringValue("cbinfo.spatialquery.resultformat"),
					CBInfoSessionManager.getCBInfoSession(input), false, null, null, null, null, "skip-line", false);
			// r[1] is taken when it is not null, otherwise r[0].
			result = r[1] != null ? r[1] : r[0];
		}
		else
			result = process.execute(input);
		// Null and PCollection results pass through unchanged. Any other object is returned as its
		// text in a single column named result, so 42 becomes result="42".
		if (result == null || result instanceof PCollection)
			return (PCollection) result;
		return new Column(RESULT, result.toString());
	}

	/**
	 * The process file's manager, loaded again when the file has changed.
	 */
	private ProcessManager getProcessManager(String name) throws Exception
	{
		GlobalRessources gr = GlobalRessources.getInstance();
		String xmlConfig = FileNames.getFilename(gr.getCBInfoParam().getLocalStringValue("cbinfo.queries.dir"), name, ".xml");
		// The existence check runs before the cache lookup, so a removed file fails even while a
		// manager for it is still registered.
		if (!new File(xmlConfig).exists())
			throw new Exception("Process file '" + xmlConfig + "' missing.");

		ProcessManagerCollection processManagers = gr.getProcessManagers();
		String key = PROCESS + ":" + name;
		ProcessManager pm = processManagers.getProcessManager(key);
		DocumentCache docCache = gr.getDocumentCache();
		// A manager is rebuilt when none is cached under process:<name>, when the document cache
		// reports the file modified, deleted or new, or when its version differs from the one the
		// manager was built with. The new manager replaces the old entry.
		if (pm == null || docCache.isModifiedDeletedNew(xmlConfig) || docCache.getDocumentVersion(xmlConfig) != pm.getVersion())
		{
			Document doc = docCache.getDocument(xmlConfig);
			pm = new ProcessManager(doc.getDocumentElement(), docCache.getDocumentVersion(xmlConfig));
			processManagers.registerProcessManager(key, pm);
		}
		return pm;
	}
}
