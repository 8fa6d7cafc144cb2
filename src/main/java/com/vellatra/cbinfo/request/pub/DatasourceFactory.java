/*
 * Passes the name "datasource" to DefaultFactory and adds no behaviour of its own.
 */
package com.vellatra.cbinfo.request.pub;

import com.vellatra.jdaf.request.pub.DefaultFactory;

public class DatasourceFactory extends DefaultFactory {
    public DatasourceFactory()
    {
        super("datasource");
    }
}
