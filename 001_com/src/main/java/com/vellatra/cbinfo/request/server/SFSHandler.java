/*
 * Answers the get-datasources request by reading the XML file named by the cbinfo.sfs.config
 * parameter and returning one row per tabledatasource element, holding its id and name attributes.
 * The operation name is matched without regard to case, and any other name is rejected with an
 * exception.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SFSHandler implements RequestHandlerInterface {
	private static final String NAME = "name";
	private static final String ID = "id";
	private static final String SFSDATASOURCES = "sfsdatasources";

	public PCollection execute(SessionState profile, SimpleRequest req,
			PCollection lastResult) throws Exception {
		PCollection output = null;
		if (isOperation(req, "get-datasources")) {
			output = getDatasources();
			return output;
		}

		throw new Exception("Unknown operation: " + req.getOperationName());
	}

	private boolean isOperation(SimpleRequest req, String operationName) {
		return req.getOperationName().equalsIgnoreCase(operationName);
	}

	private PCollection getDatasources() throws Exception {
		String sfsConfigFile = GlobalRessources.getInstance().getCBInfoParam()
				.getLocalStringValue("cbinfo.sfs.config");
		
		// The existence check runs before the document cache is asked for the file, so a missing
		// path fails with a message that names the file.
		if (!new File(sfsConfigFile).exists())
			throw new Exception("SFS configfile '" + sfsConfigFile
					+ "' does not exist.");

		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata(ID, 5));
		rm.add(new ColumnMetadata(NAME, 5));

		Document doc = GlobalRessources.getInstance().getDocumentCache()
				.getDocument(sfsConfigFile);
		NodeList nl = XMLTools2.getNodeList(doc, "//tabledatasource");
		RowList rl = rm.createRowList(SFSDATASOURCES);
		// Every tabledatasource element anywhere in the document is matched; a null node list or
		// no matches gives an empty row list named sfsdatasources rather than an error.
		for (int i = 0; nl != null && i < nl.getLength(); i++) {
			Node n = nl.item(i);
			String id = XMLTools2.getAttribute(n, ID);
			String name = XMLTools2.getAttribute(n, NAME);
			Row r = rl.createRow();
			r.column(ID).set(id);
			r.column(NAME).set(name);
		}
		return rl;
	}
}
