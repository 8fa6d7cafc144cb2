/*
 * Builds requests for the "download" handler, adding an input row only for the make-file
 * operation.
 */
package com.vellatra.cbinfo.request.pub;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.RequestFactoryInterface;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 *  Class is essential for requesting operations to be operated by
 * Download Handler
 * 
 */
public class DownloadFactory extends com.vellatra.jdaf.request.pub.RequestFactory implements RequestFactoryInterface
{
	public static String HANDLER_NAME = "download";
	/**
	 * Per-instance metadata holding the downloadthemes, format, imgext and srs columns.
	 */
	private RowMetadata rm_makefile;
	
	public DownloadFactory()
	{
		super();		
		ColumnMetadata[] cm_download = 
		{ 
			new ColumnMetadata("downloadthemes", 5),
			new ColumnMetadata("format", 5),
			new ColumnMetadata("imgext", 5),
			new ColumnMetadata("srs", 5)
		};
		rm_makefile = new RowMetadata("makefile", cm_download);
	}
	
	public SimpleRequest createSimpleRequest(String oprName)
	{
		SimpleRequest req = null;
		
		// The name is matched ignoring case, so "MAKE-FILE" also gets the row; every other
		// operation gets a request with no input.
		if (oprName.equalsIgnoreCase("make-file"))
		{
			req = new SimpleRequest(HANDLER_NAME, oprName);
			req.setInput(rm_makefile.createRow());
		}
		else
			req = new SimpleRequest(HANDLER_NAME, oprName);
		
		return req;
	}

}
