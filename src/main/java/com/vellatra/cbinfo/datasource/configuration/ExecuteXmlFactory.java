/*
 * Turns an execute element into an Execute object. The datasource and command attributes are both
 * required, and each key child becomes a named expression added to that Execute.
 */
package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.execute.Execute;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.Expression;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.StringExpression;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates an Execute object from an XML node
 */

public class ExecuteXmlFactory {
    public static Execute createExecute(DatasourceManager dm, Node node)
            throws Exception {
        Execute execute = null;
        String datasourceName = XMLTools2.getAttribute(node, "datasource");
        String commandName = XMLTools2.getAttribute(node, "command");

        if (commandName == null || commandName.equals("")) {
            throw new Exception(
                    "Commandname missing in execute clause in a datasource definition");
        }
        if (datasourceName == null || datasourceName.equals("")) {
            throw new Exception(
                    "Datasource name missing in execute clause in a datasource definition");
        }

        // Resolve keys; without keys no Execute is created
        NodeList keyNodelist = XMLTools2.getNodeList(node, "key");

        // With no key children the method returns null instead of an Execute, so callers must
        // handle a null result even when both attributes are valid.
        if (keyNodelist == null || keyNodelist.getLength() <= 0)
            return execute;

        execute = new Execute(dm, datasourceName, commandName);
        for (int h = 0; keyNodelist != null && h < keyNodelist.getLength(); h++) {
            String key = XMLTools2.getAttribute(keyNodelist.item(h), "name");
            String type = XMLTools2.getAttribute(keyNodelist.item(h), "type");
            String expr = XMLTools2.getNodeValue(keyNodelist.item(h));

            // A key with no body value becomes an empty expression string rather than null.
            if (expr == null)
                expr = "";
            Expression e = null;

            // The type attribute is matched ignoring case. "numeric" gives a NumExpression,
            // "boolean" a Predicate, and any other or missing type a StringExpression; e.g.
            // type="Numeric" yields a NumExpression.
            if (type != null && !type.equals("")) {
                if (type.equalsIgnoreCase("numeric")) {
                    e = new NumExpression(expr);
                } else if (type.equalsIgnoreCase("boolean")) {
                    e = new Predicate(expr);
                } else {
                    e = new StringExpression(expr);
                }
            } else
                e = new StringExpression(expr); // defaults to string

            // Keys are added in document order, and the name attribute is passed on as read,
            // without an emptiness check.
            execute.addKey(key, e);
        }
        return execute;
    }
}
