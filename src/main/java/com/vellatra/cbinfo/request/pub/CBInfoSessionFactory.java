/*
 * Builds requests for the "session" handler, each carrying an empty input row with a fixed set of
 * session columns. The row metadata is static, shared by all instances and built once by the first
 * constructor that runs.
 */
package com.vellatra.cbinfo.request.pub;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.RequestFactoryInterface;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class CBInfoSessionFactory extends com.vellatra.jdaf.request.pub.RequestFactory implements RequestFactoryInterface
{
	public static final String SESSIONID = "sessionid";
	public static final String APPLICATIONID = "applicationid";
	public static final String IPADDR = "ipaddr";
	public static final String TIMESTAMP = "timestamp";
	public static final String TIMESTAMPTYPE = "timestamptype";
	public static final String INVALID = "invalid";
	public static final String EXPIRED = "expired";
	public static final String DYNAMICLAYERS = "dynamiclayers";
	public static final String ELAPSED = "elapsed";

	/**
	 * Shared across instances; createsSessionRow is an instance method, so a constructor has
	 * always filled this field before it is used.
	 */
	static RowMetadata rm = null;
	
	public CBInfoSessionFactory()
	{
		super();
		// Locks on the class so that concurrent first constructions build the metadata only once.
		synchronized (CBInfoSessionFactory.class)
		{
		if (rm == null)
		{
			rm = new RowMetadata("session", 0);
			rm.add(new ColumnMetadata(SESSIONID, 5));
			rm.add(new ColumnMetadata(APPLICATIONID, 5));
			rm.add(new ColumnMetadata(IPADDR, 5));
			rm.add(new ColumnMetadata(TIMESTAMP, 6));
			rm.add(new ColumnMetadata(INVALID, 1));
			rm.add(new ColumnMetadata(EXPIRED, 1));
			rm.add(new ColumnMetadata(DYNAMICLAYERS, 5));
			rm.add(new ColumnMetadata(ELAPSED, 4));
		}
		}
	}
	
	public Row createsSessionRow()
	{
		return rm.createRow();
	}
	
	public SimpleRequest createSimpleRequest(String oprName)
	{
		SimpleRequest req = new SimpleRequest("session", oprName);
		// Every request gets its own fresh row, whatever the operation name.
		req.setInput(createsSessionRow());
		return req;
	}

	
}
