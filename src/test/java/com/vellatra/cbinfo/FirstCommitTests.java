package com.vellatra.cbinfo;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the first commit's own JUnit classes, which stay beside the code they test in the main source tree.
 * Left out: the ones whose string data is blanked in the shipped source (MapserverQueryStringEncoderTest,
 * URLParamEncoderTest, adminservlet.TimeStringTest), so that their expected values can't hold.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
    com.tormeria.lib.util.TimeStringTest.class,
    com.vellatra.jdaf.global.SSOUtilsTest.class,
    com.vellatra.cbinfo.servlet.adminservlet.XmlUtilsTest.class,
    com.vellatra.cbinfo.servlet.adminservlet.JavascriptUtilsTest.class,
    com.vellatra.cbinfo.servlet.adminservlet.CookieEncoderTest.class,
    com.vellatra.cbinfo.servlet.adminservlet.AdminFileUtilsTest.class
})
public class FirstCommitTests {
}
