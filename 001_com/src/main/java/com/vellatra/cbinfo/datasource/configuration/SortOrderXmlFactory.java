package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.action.Sort;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a Sort from the <column> children of a sortorder node.
 */
public class SortOrderXmlFactory
{
	private static final String NAME = "name";
	private static final String NUMERICSTRING = "numericstring";
	private static final String DESCENDING = "descending";

    /**
     * Create sort order from xml datasource node.
     * 
     * <sortorder>
     * 	<column name="col1" descending?="false|true" numericstring?="false|true"/>
     * 	<column name="col1" descending?="false|true" numericstring?="false|true"/>
     * </sortorder>
     * 
     * Attribute descending is false per default.
     * Attribute numericstring is false per default.
     * 
     * @param xmlConfigNode  XML datasource definition node. 
     * 
     * @return Sort object, or null if no column list is found
     * 
     */
    public static Sort getSorter(Node xmlConfigNode)
    throws Exception
    {
        // find sort column nodes
        NodeList columnsNL = XMLTools2.getNodeList(xmlConfigNode,"column");

        // getLength() is never negative, so null is returned only when no node list comes back. An
        // empty list gives an empty Sort.
        if ( columnsNL==null || columnsNL.getLength()<0 )
        {
        	// no column list found
        }
        else
        {
            // read all sort columns and parameters
            Sort sort = new Sort();
            Node c;
            for (int i=0; i<columnsNL.getLength(); i++)
            {
                c = columnsNL.item(i);
                
                // Column names are not checked, so a null name is passed to the sort.
                String name = XMLTools2.getAttribute(c,NAME);
                // Both flags default to false when the attribute is absent or not a boolean value.
                boolean descending = StringUtil.booleanValue( XMLTools2.getAttribute(c,DESCENDING),false );
                boolean numeric = StringUtil.booleanValue( XMLTools2.getAttribute(c,NUMERICSTRING),false );

                // Sort takes an ascending flag, hence the negation. Numeric strings are compared
                // by number value.
                if ( numeric )
                	sort.addColumnNumericString(name,!descending);
                else
                	sort.addColumn(name,!descending);
            }
            
            return sort;
        }

    	return null;
    }
}
