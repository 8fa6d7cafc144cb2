/*
 * Passes the name "datasource" to DefaultFactory, the same as DatasourceFactory, and adds no
 * behaviour of its own.
 */
package com.vellatra.cbinfo.request.pub;

import com.vellatra.jdaf.request.pub.DefaultFactory;

public class PresentationFactory extends DefaultFactory {
    public PresentationFactory()
    {
        super("datasource");
    }
}
