package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.xml.XMLTools;

import java.util.Properties;

import org.w3c.dom.Node;

/**
 * The connection element of a theme: a service url, which may be given as an
 * expression, and parameters for the service.
 */
public class ThemeConnection {
    private static final String PARAMETERS = "parameters";

    private static final String ISEXPRESSSION = "isexpression";

    private static final String TYPE = "type";

    private static final String SERVICE = "service";

    private String type = null;

    private String url = null;

    private Properties parameters = null;

    public ThemeConnection(Node xmlConfig) throws Exception {
        this(xmlConfig, null);
    }

    /**
     * Constructor taking XML-configuration and an input row (for expressions)
     */
    public ThemeConnection(Node xmlConfig, Row inputRow) throws Exception {

        // The url stays null when there is no service element or it has no text; the type comes
        // from the service element's type attribute.
        Node serviceNode = XMLTools2.getNode(xmlConfig, SERVICE);
        if (serviceNode != null) {
            type = XMLTools2.getAttribute(serviceNode, TYPE);
            String isExpression = XMLTools2.getAttribute(serviceNode, ISEXPRESSSION);
            String s = XMLTools.getNodeValue(serviceNode, ".");
            if (s != null) {
                // An expression is evaluated once here, against inputRow when one is given; the
                // url is not evaluated again later.
                if ((isExpression != null) && StringUtil.isTrue(isExpression)) {
                    StringExpression expr = new StringExpression(s);
                    if (inputRow == null) {
                        url = expr.evaluate();
                    } else {
                        url = expr.evaluate(inputRow);
                    }
                } else {
                    url = s;
                }
            }
        }

        Node paramNode = XMLTools2.getNode(xmlConfig, PARAMETERS);
        // Without a parameters element getParameters returns null; inputRow is passed on for the
        // parameter values.
        if (paramNode != null) {
            parameters = XMLTools2.childNodesToProperties(paramNode, null, inputRow);
        }
    }

    /**
     * Returns the connection type (for instance "WMS")
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the connection url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Gets parameters to send with the request to the service
     */
    public Properties getParameters() {
        return parameters;
    }
}
