/*
 * Groups the package's JUnit 4 test classes into one suite so a single run executes them all. One
 * listed class lives in another package and is imported.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.request.server.mapserver.MapserverQueryStringEncoderTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The Suite runner runs each listed class and reports them as children of this otherwise empty
 * class.
 */
@RunWith(value = Suite.class)
@Suite.SuiteClasses(value = {
        AdminFileUtilsTest.class,
        AdminServletUtilsTest.class,
        CookieEncoderTest.class,
        HtmlUtilsTest.class,
        JsonUtilsTest.class,
        LineFilterTest.class,
        PasswordHasherTest.class,
        QueryStringEncoderTest.class,
        URLParamEncoderTest.class,
        MapserverQueryStringEncoderTest.class,
        XmlUtilsTest.class
})
public class AdminServletTestSuite {
}
