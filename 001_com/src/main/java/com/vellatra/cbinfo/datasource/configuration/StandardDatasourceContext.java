/*
 * Reads one datasource's settings from an XML element: its name, geometry type, geometry column
 * and categories. It also turns recognised child elements into an ordered list of row modifiers.
 * composeIterator later wraps a base iterator with one stage per modifier, in the order the
 * elements appeared in the XML, and adds a PositionIterator as the last wrapper. getRowList drains
 * that chain into a RowList. Only the XML constructor fills the modifier list; the other
 * constructors leave it empty, so their iterator chain is just the base iterator plus the position
 * stage.
 */
package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.cbinfo.datasource.aggregate.Aggregator;
import com.vellatra.cbinfo.datasource.execute.Execute;
import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.AggregateIterator;
import com.vellatra.cbinfo.datasource.iterators.ExecuteIterator;
import com.vellatra.cbinfo.datasource.iterators.FilterIterator;
import com.vellatra.cbinfo.datasource.iterators.JoinIterator;
import com.vellatra.cbinfo.datasource.iterators.PositionIterator;
import com.vellatra.cbinfo.datasource.iterators.RowMapperIterator;
import com.vellatra.cbinfo.datasource.iterators.SortedIterator;
import com.vellatra.cbinfo.datasource.join.Join;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.cbinfo.datasource.parse.Parse;
import com.vellatra.cbinfo.datasource.union.Union;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.action.Sort;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandardDatasourceContext
{
	private static final String ROOTELEMENT="rootelement";
	private static final String EXPRESSION = "expression";
	private static final String CATEGORIES = "categories";
	private static final String PROJLIB = "projlib";
	private static final String OGR2OGR = "ogr2ogr";
	private static final String TO = "to";
	private static final String FROM = "from";
	private static final String COMMAND = "command";
	private static final String GEOMETRYCOLUMN = "geometrycolumn";
	private static final String GEOMETRYTYPE = "geometrytype";
	private static final String NAME = "name";
	private static final String PROJECTION ="projection";
	private static final String SORTORDER="sortorder";
	private static final String AGGREGATOR="aggregator";
	private static final String PARSE="parse";
	private static final String COLUMNS="columns";
	private static final String JOIN="join";
	private static final String EXECUTE="execute";
	private static final String ATTRIBUTEFILTER="attributefilter";
	private static final String UNION = "union";
	private static final String COLUMN = "column";
	private static final String GML = "gml";
	private static final String PARSERTYPE = "parsertype";



	
	
	/**
	 * Stays null unless a constructor receives a name or the XML element has a "name" attribute.
	 */
	private String datasourceName=null;
	
	private RowMapper rowMapper = null;
	/**
	 * Holds the last attributefilter element read; each filter is also added to rowModifiers,
	 * which is what composeIterator uses.
	 */
	private AttributeFilter attributeFilter = null;
	/**
	 * Join, Execute, RowMapper, Aggregator, Sort, Union, DSExpression, Parse and AttributeFilter
	 * objects, kept in XML document order. Reordering the XML elements changes the result, for
	 * example sorting before or after aggregating.
	 */
	private Vector rowModifiers = new Vector();
	private String geometryType = null;
	/**
	 * Default used when the XML gives no geometry column or a blank one.
	 */
	private String geometryColumn = "shape_wkt";
	
	private Endpoint  endpoint = null;

	
	/**
	 * Stays null for the no-argument and (name, endpoint) constructors.
	 */
	private Categories categories=null;
	

	public StandardDatasourceContext() throws Exception
	{
	}

	/**
	 * Gives the datasource empty categories and no endpoint.
	 */
	public StandardDatasourceContext(String name) throws Exception
	{
		this.datasourceName = name;
		categories = new Categories();
	}
	
	public StandardDatasourceContext(String name, Endpoint endpoint) throws Exception
	{
		this.datasourceName = name;
		this.endpoint = endpoint;
	}
	
	/**
	 * Inherits the endpoint's categories only when the endpoint is a StandardEndpointContext;
	 * otherwise the categories start empty.
	 */
	public StandardDatasourceContext(Endpoint endpoint) throws Exception
	{
		this.endpoint = endpoint;
		if(endpoint instanceof StandardEndpointContext)
			categories = new Categories(((StandardEndpointContext)endpoint).getCategories());
		else
			categories = new Categories();
	}
	
	public StandardDatasourceContext(Node xmlConfig, Endpoint endpoint) throws Exception
	{
		this.endpoint = endpoint;
		datasourceName = XMLTools2.getAttribute(xmlConfig, StandardDatasourceContext.NAME);
		
		Node geometryTypeNode = XMLTools2.getNode(xmlConfig, StandardDatasourceContext.GEOMETRYTYPE );
		if(geometryTypeNode!=null)
		{
			String gt = XMLTools2.getNodeValue(geometryTypeNode);
			// The value is lowercased and trimmed, so " Polygon " becomes "polygon"; a blank value
			// leaves geometryType null.
			if(gt!=null)
				gt = gt.toLowerCase().trim();
			if(gt!=null && !gt.equalsIgnoreCase(""))
				this.geometryType = gt;
		}
		
		Node geometryColumnNode = XMLTools2.getNode(xmlConfig, StandardDatasourceContext.GEOMETRYCOLUMN );
		if(geometryColumnNode!=null)
			geometryColumn = XMLTools2.getNodeValue(geometryColumnNode);
		
		// Covers both a missing element and one whose value is empty or only spaces.
		if(geometryColumn==null || geometryColumn.trim().equals(""))
			geometryColumn="shape_wkt";
		
		// Modifiers are parsed before categories, so a failing factory call aborts construction
		// before categories are set.
		createDatasourceActions(xmlConfig);
		
		Node catNode = XMLTools2.getNode(xmlConfig, StandardDatasourceContext.CATEGORIES );
		// catNode may be null here and is passed on unchanged; endpoint categories are supplied as
		// the second argument when available.
		if(endpoint instanceof StandardEndpointContext)
		{
			categories = new Categories(catNode, ((StandardEndpointContext)endpoint).getCategories());
		}
		else
			categories = new Categories(catNode);
	}

	/**
	 * Walks only the direct children of the datasource element. Elements with any other name are
	 * ignored silently.
	 */
	private void createDatasourceActions(Node xmlConfig) throws Exception 
	{
		NodeList nl = xmlConfig.getChildNodes();
		for(int i = 0; nl!= null && i<nl.getLength();i++)
		{
			Node n = nl.item(i);
			if(n==null)
				continue;
			String nodeName = n.getNodeName();
			if(nodeName == null)
				continue;
			if(nodeName.equals(ATTRIBUTEFILTER))
			{
				String f = XMLTools2.getNodeValue(n);
				// An attributefilter element with no value adds nothing.
				if(f!=null)
				{
					attributeFilter = new AttributeFilter(f);
					rowModifiers.add(attributeFilter);
				}
			}
			else if(nodeName.equals(JOIN))
			{
				// Joins, executes and unions reach other datasources through the global datasource
				// manager.
				Join join = JoinXmlFactory.createJoin(GlobalRessources.getInstance().getDatasourceManager(), n);
				rowModifiers.add(join);
			}
			else if(nodeName.equals(EXECUTE))
			{
				Execute execute= ExecuteXmlFactory.createExecute(GlobalRessources.getInstance().getDatasourceManager(), n);
				rowModifiers.add(execute);
			}
			else if(nodeName.equals(COLUMNS))
			{
				rowMapper= RowMapperXmlFactory.createRowMapper(n);
				rowModifiers.add(rowMapper);
			}
			else if(nodeName.equals(AGGREGATOR))
			{
				Aggregator aggregator = AggregateXmlFactory.createAggregator(n);
				rowModifiers.add(aggregator);
			}
			else if(nodeName.equals(SORTORDER))
			{
				Sort sort = SortOrderXmlFactory.getSorter(n);
				rowModifiers.add(sort);
			}		
			else if(nodeName.equals(UNION))
			{
				Union union = new Union(GlobalRessources.getInstance().getDatasourceManager(),XMLTools2.getAttribute(n, "datasource"), XMLTools2.getAttribute(n, "command"));
				
				rowModifiers.add(union);
			}
			else if(nodeName.equals(EXPRESSION))
			{
				String datasourceExpression = XMLTools2.getNodeValue(n);
				// Blank expressions are skipped.
				if(datasourceExpression != null && !datasourceExpression.trim().equals(""))
					rowModifiers.add(new DSExpression(datasourceExpression));
			}
			else if(nodeName.equals(PARSE))
			{
				String columnName = XMLTools2.getAttribute(n, COLUMN);
				String parserType = XMLTools2.getAttribute(n, PARSERTYPE);
				String rootElement = XMLTools2.getAttribute(n, ROOTELEMENT);
				// Only "gml" (after trimming) is accepted as a parser type; parse elements with
				// other types or no column add nothing.
				if(columnName!=null && parserType.trim().equals(GML))
					rowModifiers.add(new Parse(parserType,columnName, rootElement));
			}
		}
	}
	
	public RowMapper getRowMapper()
	{
		return this.rowMapper;
	}
	
	public void setRowMapper(RowMapper rowMapper)
	{
		this.rowMapper = rowMapper;
	}

	public AttributeFilter getAttributeFilter() 
	{
		return attributeFilter;
	}

	public String getGeometryType() {
		return geometryType;
	}

	public Endpoint getEndpoint() {
		return endpoint;
	}

	/**
	 * Each modifier wraps the iterator built so far, so the last modifier in the XML becomes the
	 * outermost stage. The input row is handed to the stages that use request values.
	 */
	public Iterator composeIterator(Iterator baseIterator, Row input) throws Exception
	{
		Iterator iter = baseIterator;
		for(int i = 0; rowModifiers !=null && i < rowModifiers.size(); i++)
		{
			Object m = rowModifiers.get(i);
			if(m==null)
				continue;
			
			if(m instanceof AttributeFilter)
			{
				AttributeFilter filter = (AttributeFilter)m;
				Predicate p =filter.buildPredicate(input);
				// An always-true predicate adds no stage. An always-false one replaces the whole
				// chain built so far with a MEMIterator instead of filtering it.
				if(!p.isTautologi())
					{
					if(p.isContradiction())
						iter = new MEMIterator(null, true);
					else
						iter = new FilterIterator(iter, p);	
					}
			}
			else if(m instanceof Join)
			{
				iter = new JoinIterator(iter, input, (Join)m);
			}			
			else if(m instanceof Execute)
			{
				iter = new ExecuteIterator(iter, input, (Execute)m);
			}
			else if(m instanceof RowMapper)
			{
				// With default values enabled, the mapper also receives the input row.
				if(((RowMapper)m).isUseDefaultValues())
					iter = new RowMapperIterator(iter,(RowMapper)m, input);
				else
					iter = new RowMapperIterator(iter,(RowMapper)m);

				// The cast is valid because iter was just assigned a RowMapperIterator.
				if(geometryColumn!=null && !geometryColumn.equals(""))
					((RowMapperIterator)iter).setGeoColumn(geometryColumn);
			}
			else if(m instanceof Sort)
			{
				iter = new SortedIterator(iter,(Sort)m);
			}	
			else if(m instanceof Aggregator)
			{
				iter = new AggregateIterator(iter,(Aggregator)m);
			}	
			else if(m instanceof Union)
			{
				Union union = (Union)m;
				// Unions and expressions build their own iterator around the current chain rather
				// than being wrapped here.
				iter = union.createIterator(iter,input);
			}
			else if(m instanceof DSExpression)
			{
				DSExpression expr = (DSExpression)m;
				iter = expr.createIterator(iter,input);
			}
			else if(m instanceof Parse)
			{
				Parse parse = (Parse)m;
				iter = parse.createIterator(iter);
			}
		}
		// Always outermost, whatever modifiers were configured.
		iter = new PositionIterator(iter);
		return iter;
	}

	public RowList getRowList(Iterator baseIterator, Row input) throws Exception 
	{
		Iterator iter = composeIterator(baseIterator, input);
		RowList rl = StandardDatasourceContext.getRowList(iter);
		return rl;
	}
	
	/**
	 * Returns null for a null iterator and also when the iterator yields no rows. The list type
	 * comes from the first row's metadata.
	 */
	public static RowList getRowList(Iterator iter) throws Exception 
	{
		if(iter==null)
			return null;
		RowList rl = null;
		while(iter.hasNext())
		{
			Row r = (Row)iter.next();
			if(rl==null)
				rl = r.getMetadata().createRowList();
			rl.add(r);
		}
		return rl;
	}
	
	
	public String getGeometryColumn() {
		return geometryColumn;
	}

	public void setGeometryColumn(String geometryColumn) {
		this.geometryColumn = geometryColumn;
	}
	
	public String getDatasourceName() {
		return datasourceName;
	}

	public Categories getCategories() {
		return categories;
	}
}
