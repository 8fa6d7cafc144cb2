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
    // First: FormatDecimal takes its locale when the class is first loaded, and FormatDecimalTest sets it.
    com.vellatra.jdaf.expression.functions.FunctionsTestSuite.class,
    com.vellatra.jdaf.expression.functions.NatorderTest.class,
    com.vellatra.jdaf.expression.ExpressionTest.class,
    com.vellatra.jdaf.paramencryption.JDAFParamEncrypterTest.class,
    com.vellatra.jdaf.global.StringUtilTest.class,
    com.vellatra.cbinfo.datasource.impl.mssql.command.MSSQLMapserverConStrCommandTest.class,
    com.vellatra.cbinfo.request.server.mapserver.MapServerUtilsTest.class,
    com.tormeria.lib.util.TimeStringTest.class,
    com.vellatra.jdaf.global.SSOUtilsTest.class,
    com.vellatra.cbinfo.servlet.adminservlet.XmlUtilsTest.class,
    com.vellatra.cbinfo.servlet.adminservlet.JavascriptUtilsTest.class,
    com.vellatra.cbinfo.servlet.adminservlet.CookieEncoderTest.class,
    com.vellatra.cbinfo.servlet.adminservlet.AdminFileUtilsTest.class
})
public class FirstCommitTests {
}
