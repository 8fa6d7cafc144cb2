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
 * Builds Join objects from <join> nodes in a datasource definition.
 */
public class JoinXmlFactory
{

    /**
     * Create a Join object from a XML specification.
     * Syntax of join clause is:
     * <join jointype="leftouterjoin" datasource="ds1" command="jo2" geometrycolumn?="shape">
     *  <key name="key2"></key>
     *   ...
     *  <key name="key2"></key>
     * </join>
     *
     * jointype defaults to innerjoin, command defaults to read-pk.
     * geometrycolumn is optional and is passed on to the join.
     *
     * @param dm           Datasourcemanager
     * @param node         Xml configuration join node
     *
     * @return             Join object, or null if no keys are defined
     */
    public static Join createJoin(DatasourceManager dm, Node node)
    throws Exception
    {
        // Stays null when the node has no key elements, so callers must handle a null result.
        Join join = null;
        String jointype       = XMLTools2.getAttribute(node,"jointype");
        String datasourceName = XMLTools2.getAttribute(node,"datasource");
        String commandName    = XMLTools2.getAttribute(node,"command");
        String geoColumn      = XMLTools2.getAttribute(node,"geometrycolumn");

        // A missing or empty jointype defaults to innerjoin.
        if ( jointype==null || jointype.equals("") )
            jointype="innerjoin";
        
        // A missing or empty command defaults to read-pk.
        if ( commandName==null || commandName.equals("") )
            commandName="read-pk";
        
        // The datasource is the only required attribute.
        if ( datasourceName==null || datasourceName.equals("") )
            throw new Exception("Datasourcename missing in join clause in a datasourcedefinition");

        // get all key elements
        NodeList keyNodelist = XMLTools2.getNodeList(node, "key");

        // Without keys no Join is created, even when the other attributes are valid.
        if ( keyNodelist==null || keyNodelist.getLength() <= 0 )
        {}
        else
        {
            // create join
            join = new Join(dm,jointype,datasourceName,commandName);
            // Passed through unchanged; null when the attribute is absent.
            join.setGeoColumn(geoColumn);
            
            // process all join keys
            for (int h=0; keyNodelist!=null && h<keyNodelist.getLength(); h++)
            {
                String key = XMLTools2.getAttribute(keyNodelist.item(h),"name");
                String type = XMLTools2.getAttribute(keyNodelist.item(h),"type");
                String expr = XMLTools2.getNodeValue(keyNodelist.item(h));
                // An empty key element uses the key name itself as the expression. For example,
                // <key name="id"/> joins on the expression "id".
                if ( expr==null ) expr = key;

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

                join.addKey(key,e);
            }
        }
        return join;
    }
}
