/*
 * JUnit check that StringExpression parses an if-then-else-endif string without throwing
 * ExprException.
 */
package com.vellatra.jdaf.expression;

import org.junit.Assert;
import org.junit.Test;

public class ExpressionTest
{
	private void dotestExpression(String str)
	{
		assert(str != null);
		try 
		{
			new StringExpression( str);
		} 
		catch (ExprException ee)
		{
			System.out.println( ee);
			Assert.assertTrue(false);
		}
		Assert.assertTrue(true);
	}
	
	@Test
	public void testExpression()
	{
		dotestExpression( "if true then a else b endif");
		// Same expression with a line break after "if".
		dotestExpression( "if\ntrue then a else b endif");
	}
}
