/*
 * Returns a fixed release table as one text Column, with columns for a date, two version numbers
 * and a comment. It reads no request input and no global state.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemReleaseHistory extends SystemRequest
{
    public PCollection execute(SimpleRequest req) throws Exception
    {
        // The columns line up only through space padding and therefore only in a fixed-width font;
        // a new row needs the same padding, and the string ends with a blank line.
        return new Column("Date        SpatialMap   Admin Console   Comments\n"
                + "2012-06-07  2.7.0        ??              First official release (as /admin)\n"
                + "2012-06-22  2.7.1        2.1.0           \n"
                + "2012-09-14  2.8.0        2.6.0           Spatial Suite 3.0.0\n"
                + "2012-10-26  2.9.0        2.7.0           Spatial Suite 3.1.0\n"
                + "2012-11-26  2.9.1        2.8.0           Spatial Suite 3.1.1\n"
                + "2013-04-02  2.10.0       2.9.0_8         Spatial Suite 3.2.0\n"
                + "2013-04-09  2.10.1       2.10.0          Spatial Suite 3.2.1\n"
                + "2013-05-31  2.11.0       2.11.0          Spatial Suite 3.3.0\n"
                + "2013-06-18  2.11.1       2.12.0          Spatial Suite 3.3.1\n"
                + "2013-08-09  3.4.0        2.12.0\n"
                + "2013-09-13  3.5.0        2.13.0\n"
                + "2013-10-14  3.5.1        2.14.0\n"
                + "2013-11-06  3.5.2        2.15.0\n"
                + "2014-03-21  3.6.0        2.17.0\n"
                + "2014-04-28  3.6.1        2.17.0\n"
                + "2014-05-23  3.6.2        2.17.1\n"
                + "2014-06-27  3.7.0        2.17.1\n"
                + "2014-07-10  3.7.1        2.17.1\n"
                + "2014-10-10  3.7.2        2.18.0\n" + "\n");
    }
}
