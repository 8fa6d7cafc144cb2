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
 * Builds Execute objects from <execute> nodes in a datasource definition.
 */
public class ExecuteXmlFactory
{
    /**
     * Creates a Execute object from a XML specification.
     * Syntax of execute clause is:
     * <execute datasource="ds1" command="do1">
     *  <key name="key1"></key>
     *   ...
     *  <key name="keyi"></key>
     * </execute>
     *
     * @param dm           Datasourcemanager
     * @param node         Xml configuration execute node
     *
     * @return             Execute object, or null if no keys are defined
     */
    public static Execute createExecute(DatasourceManager dm, Node node)
    throws Exception
    {
        // Stays null when the node has no key elements, so callers must handle a null result.
        Execute execute = null;
        String datasourceName = XMLTools2.getAttribute(node,"datasource");
        String commandName    = XMLTools2.getAttribute(node,"command");

        // Unlike a join, an execute has no default command; both command and datasource are
        // required.
        if ( commandName==null || commandName.equals("") )
            throw new Exception("Commandname missing in execute clause in a datasourcedefinition");
        if ( datasourceName==null || datasourceName.equals("") )
            throw new Exception("Datasourcename missing in execute clause in a datasourcedefinition");

        // get all key elements
        NodeList keyNodelist = XMLTools2.getNodeList(node, "key");

        // Without keys no Execute is created, even though datasource and command are valid.
        if ( keyNodelist==null || keyNodelist.getLength() <= 0 )
        {}
        else
        {
            // create execute
            execute = new Execute(dm,datasourceName,commandName);

            // process all execute keys
            for (int h=0; keyNodelist!=null && h<keyNodelist.getLength(); h++)
            {
                // Key names are not checked; a key without a name attribute is added with a null
                // name.
                String key = XMLTools2.getAttribute(keyNodelist.item(h),"name");
                String type = XMLTools2.getAttribute(keyNodelist.item(h),"type");

                // get expression string
                String expr = XMLTools2.getNodeValue(keyNodelist.item(h));
                // An empty key element gives an empty expression, not the key name as in a join.
                if ( expr==null ) expr = "";

                // standard is string expression
                Expression e = null;
                // Types are matched case-insensitively. A missing or unknown type falls back to a
                // string expression.
                if ( type==null || type.equals("") )
                    e = new StringExpression(expr);
                else if ( type.equalsIgnoreCase("numeric") )
                    e = new NumExpression(expr);
                else if ( type.equalsIgnoreCase("boolean") )
                    e = new Predicate(expr);
                else
                    e = new StringExpression(expr);

                execute.addKey(key,e);
            }
        }
        return execute;
    }
}
