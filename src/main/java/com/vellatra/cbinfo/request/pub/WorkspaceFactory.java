/*
 * Builds requests for the "workspace" handler. Each request gets a new row with the wrkspcid,
 * points and rltype columns, whatever the operation name.
 */
package com.vellatra.cbinfo.request.pub;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.RequestFactoryInterface;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * Creates requests for the workspace handler
 */
public class WorkspaceFactory extends com.vellatra.jdaf.request.pub.RequestFactory implements RequestFactoryInterface
{
	public static String HANDLER_NAME = "workspace";
	private RowMetadata rm_add;

	public WorkspaceFactory() 
	{
		super();
		ColumnMetadata[] cm_workspace = 
		{ 
			new ColumnMetadata("wrkspcid", 3),
			new ColumnMetadata("points", 5),
			new ColumnMetadata("rltype", 5)
		};
		// One layout per factory; createSimpleRequest makes a new row from it for every request.
		rm_add = new RowMetadata("workspace", cm_workspace);
	}
	
	
	public SimpleRequest createSimpleRequest(String oprName)
	{
		SimpleRequest req = new SimpleRequest(HANDLER_NAME, oprName);
		req.setInput(rm_add.createRow());
		return req;
	}

	
}
