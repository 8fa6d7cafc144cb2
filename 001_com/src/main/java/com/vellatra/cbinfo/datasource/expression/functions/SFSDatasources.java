/*
 * Lists the table datasources declared in the SFS configuration file as in-memory rows with id,
 * name, description and endpoint columns. The file path comes from the global parameter
 * cbinfo.sfs.config, and the parsed document comes from the global document cache. Each
 * tabledatasource element in that document becomes one row. An optional first argument is
 * predicate text: without it the rows come back as a MEMSpatialIterator, and with it they pass
 * through a FilterIterator. Any failure, including a missing file, goes to throwException.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.FilterIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SFSDatasources extends AbstractDatasourceFunction
{

	/**
	 * Column names of the result rows; SFSDATASOURCES names the row list itself.
	 */
	private static final String   NAME      	  = "name";
	private static final String   ID   			  = "id";
	private static final String   DESCRIPTION     = "description";
	private static final String   ENDPOINT   	  = "endpoint";
	private static final String   SFSDATASOURCES  = "sfsdatasources";
	
	public SFSDatasources()
	{
		super("SFSDatasources");
	
	}

	public Object evaluateUserdefined (Object[] parm, ValueInterface v) throws ExprException
	{
		validate(parm, 0, "[filter]");
		try {
		
			// Stays null when no argument is given, which selects the unfiltered return at the
			// end; a non-String first argument fails the cast and ends in the catch.
			String filter = null;
			if (parm!=null && parm.length>0) {
				filter = (String)parm[0];
			}
			
			String sfsConfigFile = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.sfs.config");
			
			// If the parameter value is null, the File constructor throws NullPointerException,
			// which the same catch handles.
			if(!new File(sfsConfigFile).exists()) {
				throw new Exception ("SFS configfile '" + sfsConfigFile + "' does not exist.");
			}
			
			RowMetadata rm = new RowMetadata(0);
			rm.add(new ColumnMetadata(ID, 5));
			rm.add(new ColumnMetadata(NAME, 5));
			rm.add(new ColumnMetadata(DESCRIPTION, 5));
			rm.add(new ColumnMetadata(ENDPOINT, 5));			
			
			Document doc = GlobalRessources.getInstance().getDocumentCache().getDocument(sfsConfigFile);
			NodeList nl = XMLTools2.getNodeList(doc, "//tabledatasource");

			RowList rl = rm.createRowList(SFSDATASOURCES);
			for(int i=0; nl!=null && i<nl.getLength(); ++i) {
				Node n = nl.item(i);
				final String id = XMLTools2.getAttribute(n, "id");
				final String name = XMLTools2.getAttribute(n, "name");
				final String description = XMLTools2.getAttribute(n, "description");
				
				// The endpoint id is read from the element two levels up, so each tabledatasource
				// is expected to sit one element below its endpoint element.
				Node endpointNode = XMLTools2.getNode(n,"../..");
				final String endpoint = XMLTools2.getAttribute(endpointNode, "id");
				
				Row r = rl.createRow();
				// A null attribute value leaves its column unset rather than writing anything into
				// it.
				if (id!=null) {
					r.column(ID).set(id);
				}
				if (name!=null) {
					r.column(NAME).set(name);
				}
				if (description!=null) {
					r.column(DESCRIPTION).set(description);
				}
				if (endpoint!=null) {
					r.column(ENDPOINT).set(endpoint);
				}
			}
		
			if(filter==null) { return new MEMSpatialIterator(rl, null, true); }
		
			return new FilterIterator(new MEMIterator(rl, true), new Predicate(filter.trim()));
		} catch (Exception e) {
			return throwException(null, e);
		}

	}

}
