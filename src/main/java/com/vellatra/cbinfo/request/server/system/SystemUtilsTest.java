/*
 * Unit tests for SystemUtils.iso8601millis_fast, covering both the Date overload and the
 * long-millisecond overload. The deprecated Date constructors used here take the year minus 1900
 * and a zero-based month in the default zone, which matches how the formatter reads the fields
 * back.
 */
package com.vellatra.cbinfo.request.server.system;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

public class SystemUtilsTest {

    private void dotestIso8601millis_fast(Date date, String expected) {
	    assert date != null;
	    assert expected != null;
	    
	    Assert.assertEquals(expected, SystemUtils.iso8601millis_fast(date));    
	}
    
    @Test
    public void testIso8601millis_fast()
    {
    	// Year 99 plus 1900 gives 1999, and month 0 is January, so the expected text is
    	// 1999-01-01.
    	dotestIso8601millis_fast( new Date(99, 0, 1), "1999-01-01 00:00:00.000");
    	dotestIso8601millis_fast( new Date(99, 11, 31), "1999-12-31 00:00:00.000");
    	dotestIso8601millis_fast( new Date(100, 11, 31), "2000-12-31 00:00:00.000");
    	dotestIso8601millis_fast( new Date(100, 11, 31, 1, 2, 3), "2000-12-31 01:02:03.000");
    	// Year 0 gives 1900, the lowest year tested; its first digit is 1900 / 1000 = 1.
    	dotestIso8601millis_fast( new Date(0, 11, 31, 23, 59, 59), "1900-12-31 23:59:59.000"); 
    }

    private void dotestIso8601millis_fast(long time, String expected) {
        assert expected !=null;
        Assert.assertEquals(expected, SystemUtils.iso8601millis_fast(time));
    }
    
    /**
     * Adding 999 ms checks the three millisecond digits: 999 / 100 = 9, 999 / 10 % 10 = 9, and 999
     * % 10 = 9.
     */
    @Test public void testIso8601millis_fast2()
    {
        // The instant is 2016-02-26 11:04:35.999 in the default zone, so the expected local-time
        // text matches wherever the test runs.
        dotestIso8601millis_fast(new Date(116, 1, 26, 11, 4, 35).getTime() + 999L, "2016-02-26 11:04:35.999");
    }
    
}
