/*
 * Returns the process environment variables as a two-column name/value row list, in the key order
 * of the map's iteration. Keys and values go through a helper that quotes them when they begin or
 * end with whitespace, so such spaces stay visible in the listing.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.tormeria.lib.util.StringUtils;

import java.util.Map;
import java.util.Set;

/**
 * Dump environment variables.
 */
public class SystemEnvironment
extends SystemRequest
{
	public SystemEnvironment()
	{
		super();
	}

	public PCollection	execute(SimpleRequest req) throws Exception
	{
		ColumnMetadata []cm =
		{
			new ColumnMetadata("Variable", 5),
			new ColumnMetadata("Value", 5)
		};
		RowMetadata rm = new RowMetadata(req.getOperationName(), cm);
		RowList rl = rm.createRowList();

		Map<String, String> env = System.getenv();
		Set<String> keys = env.keySet();
		for (String key : keys)
		{
			String value = env.get(key);

			// quote any potentially significant whitespace
			if (value != null)
			{
				value = StringUtils.quoteIfLeadingTrailingWhitespace(value);
			}
			// The key gets the same whitespace quoting as the value.
			RowListUtils.addRow(rl, new String[] { StringUtils.quoteIfLeadingTrailingWhitespace(key), value });
		}
		return rl;
	}
}
