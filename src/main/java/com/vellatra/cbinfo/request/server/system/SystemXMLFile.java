/*
 * Returns the content of an XML file as formatted text, with the file named by the first column of
 * the request input. readXmlFile loads the document through the shared document cache, either with
 * or without includes, and can evict it from the cache afterwards. If anything throws, it returns
 * a notice followed by the file's raw text instead, or only the IOException text when the file
 * cannot be read.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.IOException;

import org.w3c.dom.Document;

public class SystemXMLFile extends SystemRequest
{
    public SystemXMLFile()
    {
    }

    public PCollection execute(SimpleRequest req) throws Exception
    {
	String file = req.getInput().toRow().column(0).toString();
	return new Column(readXmlFile(file));
    }

    public static String readXmlFile(String filename) throws Exception
    {
	// The single-argument form reads without includes and leaves the cache entry in place.
	return readXmlFile(filename, false, false);
    }
    
    public static String readXmlFile(String filename, boolean withincludes, boolean removefromcache) throws Exception
    {
	// The path is internalized once, so the cache lookup, the eviction and the plain-text fallback
	// all use the same name.
	filename = AdminServletUtils.internalizePathName(filename);

	try
	{
	    Document doc = null;

	    if (withincludes)
	    {
		doc = GlobalRessources.getInstance().getDocumentCache().getDocument(filename);
	    }
	    else
	    {
		doc = GlobalRessources.getInstance().getDocumentCache().getDocumentWithoutIncludes(filename);
	    }
	    // A null document from the cache produces the fixed text "File not found" rather than an
	    // exception.
	    if (doc==null) return "File not found";

	    if (removefromcache)
	    {
		// Eviction happens after the document has been fetched, so the returned text still comes
		// from it.
		GlobalRessources.getInstance().getDocumentCache().removeCachedDocument(filename);
	    }

	    // Only the document's first child node is formatted.
	    return SystemUtils.formatNode(doc.getFirstChild());
	}
	catch (Exception e)
	{
	    // Any exception reaches this branch, whether it comes from the cache or from formatting,
	    // not only from parse errors.
	    StringBuilder sb = new StringBuilder(10000);

	    sb.append("The XML file is not well-formed - maybe the file is open. The file will be read as plain text.\n");
	    sb.append("------------------------------------------------------------------------------------------------------\n\n");

	    try
	    {
		SystemUtils.readTextFile(filename, sb);
	    }
	    catch (IOException ioe)
	    {
		// The notice is discarded, so the caller receives only the I/O error text.
		sb.setLength(0);
		sb.append(ioe.toString());
	    }

	    return sb.toString();
	}
    }
}
