/*
 * Lists every element child of any endpoints element in the SFS configuration file as in-memory
 * rows with id, name, description and type columns. The type is the element's own tag name. This
 * class extends AbstractFunction directly, so it supplies its own name and return type and makes
 * no validate call. Rows are built the same way as in SFSDatasources. The optional first argument
 * again chooses between a plain MEMSpatialIterator and a FilterIterator with that predicate.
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
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SFSEndpoints extends AbstractFunction
{

	private static final String   NAME      	  = "name";
	private static final String   ID   			  = "id";
	private static final String   DESCRIPTION     = "description";
	private static final String   TYPE     		  = "type";	
	private static final String   SFSENDPOINTS    = "sfsendpoints";
	
	@Override
	public String getName()
	{
		// Same text as the SFSENDPOINTS row list name.
		return "sfsendpoints";
	}

	public String getReturnType()
	{
		// The result type is given as a fully qualified class-name string rather than a Class
		// object.
		return "com.vellatra.cbinfo.datasource.interfaces.Iterator";
	}

	public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException
	{
		try {
		
			String filter = null;
			if (parm!=null && parm.length>0) {
				filter = (String)parm[0];
			}
			
			String sfsConfigFile = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.sfs.config");
			
			if(!new File(sfsConfigFile).exists()) {
				throw new Exception ("SFS configfile '" + sfsConfigFile + "' does not exist.");
			}
			
			RowMetadata rm = new RowMetadata(0);
			rm.add(new ColumnMetadata(ID, 5));
			rm.add(new ColumnMetadata(NAME, 5));
			rm.add(new ColumnMetadata(DESCRIPTION, 5));
			rm.add(new ColumnMetadata(TYPE, 5));			
			
			Document doc = GlobalRessources.getInstance().getDocumentCache().getDocument(sfsConfigFile);
			// The pattern matches endpoints elements anywhere in the document but takes only their
			// direct element children.
			NodeList nl = XMLTools2.getNodeList(doc, "//endpoints/*");

			RowList rl = rm.createRowList(SFSENDPOINTS);
			for(int i=0; nl!=null && i<nl.getLength(); ++i) {
				Node n = nl.item(i);
				final String id = XMLTools2.getAttribute(n, "id");
				final String name = XMLTools2.getAttribute(n, "name");
				final String description = XMLTools2.getAttribute(n, "description");
				// The tag name serves as the type, so endpoint kinds are told apart by element
				// name and not by an attribute.
				final String type = n.getNodeName();
				
				Row r = rl.createRow();
				if (id!=null) {
					r.column(ID).set(id);
				}
				if (name!=null) {
					r.column(NAME).set(name);
				}
				if (description!=null) {
					r.column(DESCRIPTION).set(description);
				}
				if (type!=null) {
					r.column(TYPE).set(type);
				}
			}
		
			if(filter==null) { return new MEMSpatialIterator(rl, null, true); }
		
			return new FilterIterator(new MEMIterator(rl, true), new Predicate(filter.trim()));
		} catch (Exception e) {
			// Any failure, including a missing file or a bad cast, is wrapped in an ExprException
			// with code 3 and the exception's text appended to the message.
			throw new ExprException(3, "Error using 'SFSEndpoints' function. " + e);
		}

	}

}
