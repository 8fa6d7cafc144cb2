/*
 * Drives the session handler through RequestSite's call helper, on a site started once for the
 * class with one extra hidden parameter. The tests check four things: values saved in a session
 * can be read back until the session is removed; a checked session needs a known application id;
 * an unknown operation or handler makes the call throw with its name in the message; and a hidden
 * parameter's value comes back masked.
 */
package com.vellatra.cbinfo.request;

import static com.vellatra.cbinfo.request.RequestSite.call;
import static com.vellatra.cbinfo.request.RequestSite.q;

import com.vellatra.jdaf.pcollection.Row;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sessions (checked ones for the shipped applications) and their saved values (the session
 * handler), and the error paths every handler shares: an unknown operation and an unknown handler.
 */
public class SessionHandlerTest
{
	/**
	 * Runs once before all tests. The argument is extra param lines for the site, here the hidden
	 * parameter that hiddenParameterIsNotGiven reads.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		RequestSite.start("<param name=\"test.service.password\" hidden=\"true\">s3cret</param>\n");
	}

	@Test
	public void savedValuesLiveAsLongAsTheSession() throws Exception
	{
		String sid = RequestSite.session();
		// Values are stored under a save name, so the read below must use the same "pick" name.
		// Every value goes in and comes back as text, so "575000" is compared as a string.
		call("session", "save-values", q("sessionid", sid, "savename", "pick", "x", "575000", "label", "Aarhus"));
		Row saved = call("session", "get-saved-values", q("sessionid", sid, "savename", "pick")).toRow();
		Assert.assertEquals("Aarhus", saved.column("label").toString());
		Assert.assertEquals("575000", saved.column("x").toString());

		// The removal must come after the reads. validate-session is then expected to answer with
		// the invalid flag set rather than throw.
		call("session", "remove-session", q("sessionid", sid));
		Row state = call("session", "validate-session", q("sessionid", sid)).toRow();
		Assert.assertTrue(state.column("invalid").toBoolean());
	}

	@Test
	public void checkedSessionIsForAKnownApplicationOnly() throws Exception
	{
		Row ses = call("session", "create-session", q("applicationid", "demo")).toRow();
		Assert.assertFalse(ses.column("sessionid").toString().isEmpty());
		try
		{
			// Assert.fail raises an AssertionError, which is an Error and not an Exception, so the
			// catch below cannot swallow it when the call wrongly returns.
			call("session", "create-session", q("applicationid", "nosuch"));
			Assert.fail();
		}
		catch (Exception e)
		{
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("Application id 'nosuch' is not valid"));
		}
	}

	@Test
	public void unknownOperationAndHandlerAreRefused() throws Exception
	{
		try
		{
			call("session", "no-such-operation", "");
			Assert.fail();
		}
		catch (Exception e)
		{
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("no-such-operation"));
		}
		try
		{
			call("no-such-handler", "run", "");
			Assert.fail();
		}
		catch (Exception e)
		{
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("no-such-handler"));
		}
	}

	@Test
	public void hiddenParameterIsNotGiven() throws Exception
	{
		// The handler answers with a single column holding the asterisks, never the configured
		// value.
		Assert.assertEquals("***", call("session", "get-parameter", q("name", "test.service.password")).toColumn().toString());
	}
}
