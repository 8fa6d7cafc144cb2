/*
 * Groups seven JUnit test classes of the admin servlet package into one suite so that JUnit runs
 * them together.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class) 
@Suite.SuiteClasses({HtmlUtilsTest.class,AdminServletUtilsTest.class,TimeStringTest.class,
	CookieEncoderTest.class,QueryStringEncoderTest.class,URLParamEncoderTest.class,LineFilterTest.class
	}) 
public class AdminServletTestSuite{

}
