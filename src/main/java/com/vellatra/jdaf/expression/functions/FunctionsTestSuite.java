/*
 * Groups the JUnit tests for the functions package, including the nested timestamp suite, so that
 * one Suite runner runs them together.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.functions.timestamp.TimestampTestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ 
	FormatDecimalTest.class,
	IsNullOrEmptyTest.class,
	SqlQuoteTest.class,
	SubStrTest.class,
	TimestampTestSuite.class
})

public class FunctionsTestSuite {

}
