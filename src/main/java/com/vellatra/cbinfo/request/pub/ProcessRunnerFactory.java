/*
 * Passes the name "process" to DefaultFactory and adds no behaviour of its own.
 */
package com.vellatra.cbinfo.request.pub;

import com.vellatra.jdaf.request.pub.DefaultFactory;

public class ProcessRunnerFactory extends DefaultFactory {
    public ProcessRunnerFactory()
    {
        super("process");              
    }
}
