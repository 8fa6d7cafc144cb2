package com.vellatra.cbinfo.request.userdata;

import static com.vellatra.cbinfo.request.RequestSite.call;
import static com.vellatra.cbinfo.request.RequestSite.q;

import com.vellatra.cbinfo.request.RequestSite;

import org.junit.Assert;
import org.junit.Test;

/**
 * The userdata module whose database does not answer: its catalogue stays unread (the error is only
 * logged) and a user's session reads the site's other datasources as before.
 */
public class UserdataWithoutDatabaseTest
{
	@Test
	public void sessionsWorkWhileTheCatalogueCannotBeRead() throws Exception
	{
		RequestSite.start("<param name=\"module.userdata.db.connect\">localhost:1/none</param>\n");
		String sid = UserdataSite.session("anna");
		Assert.assertEquals(2, call("datasource", "execute-command", q("sessionid", sid, "datasource", "demo_places", "command", "read")).toRowList().size());
	}
}
