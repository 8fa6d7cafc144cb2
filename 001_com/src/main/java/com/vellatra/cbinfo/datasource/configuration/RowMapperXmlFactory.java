/*
 * Builds a RowMapper from a rowmapper XML element. Each column child that has a name becomes a
 * ColumnMapper with a normalized type and expression, added in document order. The element's own
 * attributes then set the default-value, append and exclude options.
 */
package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.cbinfo.datasource.mapping.ColumnMapper;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RowMapperXmlFactory
{
	private static final String USEDEFAULTVALUES 	= "usedefaultvalues";
	private static final String EXCLUDECOLUMNS 		= "excludecolumns";
	private static final String APPENDCOLUMNS         	= "appendcolumns";
    private static final String TRUE 			= "true";
    private static final String BOOLEAN 		= "boolean";
    private static final String PREDICATE 		= "predicate";
    private static final String DOUBLE 			= "double";
    private static final String NUMBER 			= "number";
    private static final String STRING 			= "string";
    private static final String USAGE 			= "usage";
    private static final String TYPE 			= "type";
    private static final String NAME 			= "name";
    private static final String COLUMN 			= "column";
	
    
    /**
     * Creates rowmapper configuration from xml RowMapper element.
     * <rowmapper usedefaultvalues="false" appendcolumns="false">
     *   <column name="id" type="number" usage="outputheader">string expression</column>
     * </rowmapper>
     * 
     * @param xmlConfig
     *            Xml config element RowMapper
     * @return the configured RowMapper
     */
    public static RowMapper createRowMapper(Node xmlConfig)
    throws Exception
    {
        NodeList nl  = XMLTools2.getNodeList(xmlConfig,COLUMN);

        // read columns in definition order
        RowMapper rowMapper = null;
        // The mapper is created before the column check, so an element with no column children
        // still yields an empty mapper that gets the attribute settings below.
        rowMapper = new RowMapper();
        if( nl!=null && nl.getLength() > 0 )
        {
            for (int i=0; nl!=null && i<nl.getLength(); i++)
            {
                String col = XMLTools2.getAttribute(nl.item(i),NAME);
                // Columns with a missing or blank name are skipped without error, so they never
                // reach ColumnMapper.
                if ( col==null || col.trim().equals("") ) continue;
    
                Node n = nl.item(i);
        
                String name = XMLTools2.getAttribute(n,NAME);
                String type = XMLTools2.getAttribute(n,TYPE);
                String usage = XMLTools2.getAttribute(n,USAGE);
                String expression = XMLTools2.getNodeValue(n);
                
                // set to default type string
                if ( type                  ==null || 
                     type.trim()           .equals("") ) 
                	type = STRING;
                // Trimming before the alias checks matters: " Number " becomes "double" and
                // "PREDICATE" becomes "boolean". Any other value is passed on trimmed to
                // ColumnTypes.getTypeIdx.
                type = type.trim();
                if(      type.equalsIgnoreCase(NUMBER) 	) type = DOUBLE;
                else if( type.equalsIgnoreCase(PREDICATE) 	) type = BOOLEAN;
                
                // if no expression is defined then it equals the column name
                if ( expression==null || expression.trim().equals("") ) expression = name;
                // A blank expression falls back to the column name, so <column name="id"/> maps
                // expression "id".
                expression = expression.trim();
    
                // create column mapper and add to the rowmapper
                ColumnMapper colMap = new ColumnMapper(name,expression,ColumnTypes.getTypeIdx(type),usage);
                rowMapper.add(colMap);
            }
        }

        String s;
        if ( rowMapper!=null )
        {
        	// get usedefaultvalues
        	s = XMLTools2.getAttribute(xmlConfig,USEDEFAULTVALUES);
        	// Both flags are false unless the attribute is present and StringUtil.isTrue accepts
        	// it.
        	rowMapper.setUseDefaultValues( s!=null && StringUtil.isTrue(s) );
       		
        	// get appendcolumns
        	s = XMLTools2.getAttribute(xmlConfig,APPENDCOLUMNS);
        	rowMapper.setAppendColumns( s!=null && StringUtil.isTrue(s) );
        	
        	// get excludecolumns
        	s = XMLTools2.getAttribute(xmlConfig,EXCLUDECOLUMNS);
        	// excludecolumns is passed through unparsed and is null when the attribute is absent.
        	rowMapper.setExcludeColumns( s );
        	
        }
        
        return rowMapper;
    }
}
