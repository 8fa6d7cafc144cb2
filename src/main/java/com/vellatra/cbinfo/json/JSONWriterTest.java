/*
 * Unit tests that check JSONWriter's multi-line and single-line object output against exact
 * expected strings. They cover empty objects, one and several pairs, escaping of quotes and
 * backslashes, null values, and the unquoted rendering of Integer, Long, Float, Double and
 * Boolean. Each case goes through a helper that passes the alternating key/value varargs to the
 * writer and compares the result with assertEquals. An odd argument count must raise
 * InvalidParameterException.
 */
package com.vellatra.cbinfo.json;

import java.security.InvalidParameterException;

import org.junit.Assert;
import org.junit.Test;

/**
 * The Class JSONWriterTest.
 */
public class JSONWriterTest {
	
	/**
	 * Do test write object.
	 * 
	 * @param expected the expected
	 * @param lst the lst
	 */
	private void dotestWriteObject(String expected ,Object... lst) {
		// These asserts only run when the JVM is started with -ea; they check the helper's own
		// arguments, not the writer's output.
		assert lst!=null;
		assert expected!=null;
		
		Assert.assertEquals(expected, JSONWriter.writeObject(lst));

	}
	
	/**
	 * Test write object.
	 */
	@Test
	public void testWriteObject() {
		// With no arguments the loop body never runs, so only the opening "{\n" and the closing
		// "}" are written.
		dotestWriteObject("{\n"+
						  "}");
		dotestWriteObject("{\n"+
				  		  "    \"key1\" : \"value1\"\n"+
				          "}","key1","value1");
		dotestWriteObject("{\n"+
				  		  "    \"key1\" : \"value1\",\n"+
                          "    \"key2\" : \"value2\"\n"+
				          "}","key1","value1","key2","value2");
		// The key is a quote followed by a backslash; each is escaped to a backslash pair in the
		// output, while the single quote in the value is written unchanged.
		dotestWriteObject("{\n"+
				  		  "    \"\\\"\\\\\" : \"\'\\\"\\\\\"\n"+
				          "}","\"\\","\'\"\\");
		// A null value is written as the bare literal null, without quotes.
		dotestWriteObject("{\n"+
				  		  "    \"a key\" : null\n"+
				          "}","a key",null);

		dotestWriteObject("{\n"+
		  		  "    \"key\" : 1\n"+
                  "}","key",new Integer(1));
		dotestWriteObject("{\n"+
		  		  "    \"key\" : 2\n"+
                  "}","key",new Long(2));
		// Float values go through toString, so 1.0 is written as 1.0 and not as 1.
		dotestWriteObject("{\n"+
                  "    \"key\" : 1.0\n"+
                  "}","key",new Float(1.0));
		dotestWriteObject("{\n"+
                  "    \"key\" : 2.0\n"+
                  "}","key",new Double(2.0));
		dotestWriteObject("{\n"+
                  "    \"key\" : true\n"+
                  "}","key",Boolean.TRUE);
		dotestWriteObject("{\n"+
                  "    \"key\" : false\n"+
                  "}","key",Boolean.FALSE);

		dotestWriteObject("{\n"+
                          "    \"key1\" : null,\n"+
				  		  "    \"key2\" : true,\n"+
						  "    \"key3\" : false,\n"+
				  		  "    \"key4\" : 1,\n"+
						  "    \"key5\" : 1.2,\n"+
				  		  "    \"key6\" : \"\\\"\'\"\n"+
				          "}","key1",null,
				  		      "key2",Boolean.TRUE,
				  		      "key3",Boolean.FALSE,
				  		      "key4",new Integer(1),
				  		      "key5",new Double(1.2),
				  		      "key6","\"\'");
	}

	/**
	 * Test write exception.
	 */
	@Test(expected=InvalidParameterException.class) public void testWriteException() {
		// The first call, with one argument, already throws, so the expected exception ends the
		// test there and the later calls are never reached.
		dotestWriteObject("{\n"+
						  "}\n"
				  ,"KEY1");
		dotestWriteObject("{\n"+
				  		  "    \"key1\" : \"value1\"\n"+
				          "}\n","key1","value1","KEY2");
		dotestWriteObject("{\n"+
				  		  "    \"key1\" : \"value1\",\n"+
                          "    \"key2\" : \"value2\"\n"+
				          "}\n","key1","value1","key2","value2","KEY3");
		dotestWriteObject("{\n"+
				          "}\n",null,"value");
	}

	/**
	 * Do test write object.
	 * 
	 * @param expected the expected
	 * @param lst the lst
	 */
	private void dotestWriteObjectSingleLine(String expected ,Object... lst) {
		assert lst!=null;
		assert expected!=null;
		
		Assert.assertEquals(expected, JSONWriter.writeObjectSingleLine(lst));

	}

	/**
	 * Test write object singe line.
	 */
	@Test
	public void testWriteObjectSingleLine() {
		// The writer appends "{ " and then " }" with nothing between them, which gives two spaces.
		dotestWriteObjectSingleLine("{  }");
		dotestWriteObjectSingleLine("{ \"key1\" : \"value1\" }","key1","value1");
		dotestWriteObjectSingleLine("{ \"key1\" : \"value1\", \"key2\" : \"value2\" }","key1","value1","key2","value2");
		dotestWriteObjectSingleLine("{ \"\\\"\\\\\" : \"\'\\\"\\\\\" }","\"\\","\'\"\\");
		dotestWriteObjectSingleLine("{ \"a key\" : null }","a key",null);

		dotestWriteObjectSingleLine("{ \"key\" : 1 }","key",new Integer(1));
		dotestWriteObjectSingleLine("{ \"key\" : 2 }","key",new Long(2));
		dotestWriteObjectSingleLine("{ \"key\" : 1.0 }","key",new Float(1.0));
		dotestWriteObjectSingleLine("{ \"key\" : 2.0 }","key",new Double(2.0));
		dotestWriteObjectSingleLine("{ \"key\" : true }","key",Boolean.TRUE);
		dotestWriteObjectSingleLine("{ \"key\" : false }","key",Boolean.FALSE);

		// Pairs are separated by ", " and nothing follows the last pair, so the output ends in a
		// single space before the closing brace.
		dotestWriteObjectSingleLine("{ \"key1\" : null, "+
				  		      "\"key2\" : true, "+
						      "\"key3\" : false, "+
				  		      "\"key4\" : 1, "+
						      "\"key5\" : 1.2, "+
				  		      "\"key6\" : \"\\\"\'\" }","key1",null,
				  		      "key2",Boolean.TRUE,
				  		      "key3",Boolean.FALSE,
				  		      "key4",new Integer(1),
				  		      "key5",new Double(1.2),
				  		      "key6","\"\'");
	}

}
