/*
 * Turns a join element into a Join object. Only the datasource attribute is required: jointype
 * defaults to innerjoin and command to read-pk. Each key child becomes a named expression added to
 * the join.
 */
package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.join.Join;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.Expression;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.StringExpression;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates a join object with the following xmlformat: <join datasource="..."
 * command="..." jointype="..." geometrycolumn="..."> <key name="..."
 * type="...">...</key> </join>
 */

public class JoinXmlFactory {
    public static Join createJoin(DatasourceManager dm, Node node)
            throws Exception {
        Join join = null;
        // Resolve attributes
        String jointype = XMLTools2.getAttribute(node, "jointype");
        String datasourceName = XMLTools2.getAttribute(node, "datasource");
        String commandName = XMLTools2.getAttribute(node, "command");
        String geoColumn = XMLTools2.getAttribute(node, "geometrycolumn");

        // A missing or empty jointype becomes "innerjoin", and a missing command becomes
        // "read-pk". So <join datasource="d"/> yields an innerjoin on d with command read-pk and
        // no keys.
        if (jointype == null || jointype.equals("")) {
            jointype = "innerjoin";
        }

        if (commandName == null || commandName.equals("")) {
            commandName = "read-pk";
        }

        if (datasourceName == null || datasourceName.equals("")) {
            throw new Exception(
                    "Datasourcename missing in join clause in a datasource definition");
        }

        // Resolve keys

        NodeList keyNodelist = XMLTools2.getNodeList(node, "key");
        // Unlike the execute factory, a Join is created even when there are no key children. The
        // geometrycolumn value is passed on as read, and may be null.
        join = new Join(dm, jointype, datasourceName, commandName);
        join.setGeoColumn(geoColumn);

        if (keyNodelist != null && keyNodelist.getLength() > 0) {
            for (int h = 0; keyNodelist != null && h < keyNodelist.getLength(); h++) {
                // Get attributes

                String key = XMLTools2.getAttribute(keyNodelist.item(h), "name");
                String type = XMLTools2.getAttribute(keyNodelist.item(h),
                        "type");
                // When getNodeValue gives null, the key name itself is used as the expression, so
                // <key name="id"/> becomes the string expression "id".
                String expr = XMLTools2.getNodeValue(keyNodelist.item(h));

                // Default value

                if (expr == null)
                    expr = key;

                // Build key

                Expression e = null;

                // The type choice matches the execute factory: numeric, boolean or string,
                // compared ignoring case, with string as the default.
                if (type != null && !type.equals("")) {
                    if (type.equalsIgnoreCase("numeric")) { // Numeric key
                        e = new NumExpression(expr);
                    } else {
                        if (type.equalsIgnoreCase("boolean")) { // True/false
                            e = new Predicate(expr);
                        } else
                            // String key
                            e = new StringExpression(expr);
                    }
                } else
                    e = new StringExpression(expr); // default to string
                // Add key

                join.addKey(key, e);
            }
        }

        return join;
    }
}
