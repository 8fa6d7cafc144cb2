/*
 * Datasource context that reads the functionclass node from its XML, creates that function by
 * reflection and hands it to connections through getFunction.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0;

import com.vellatra.cbinfo.datasource.configuration.StandardDatasourceContext;
import com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func.IGKfunction;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.util.XMLTools2;

import org.w3c.dom.Node;

public class KMSGKContext extends StandardDatasourceContext {
    private IGKfunction fnc = null;


    public KMSGKContext(Node xmlConfig, Endpoint endpoint) throws Exception {
        super(xmlConfig, endpoint);
        String fncClassName = XMLTools2.getNodeValue(xmlConfig, "functionclass");
        // The named class needs a public no-argument constructor and must implement IGKfunction;
        // otherwise the reflective call or the cast throws and the context is not built.
        fnc = (IGKfunction) Class.forName(fncClassName).newInstance();
        // The result is discarded; any exception this call throws aborts building the context.
        fnc.getInputRowMetadata();
    }


    public IGKfunction getFunction() {
        return fnc;
    }
}
