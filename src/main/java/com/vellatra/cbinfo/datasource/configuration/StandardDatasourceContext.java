/*
 * Holds one datasource's configuration read from XML: name, geometry type and column, categories,
 * and an ordered list of row modifiers. The modifiers are filters, joins, executes, column
 * mappers, sorts, aggregators, unions, expressions and parsers. composeIterator wraps a base
 * iterator in one iterator per modifier, in configured order, and may first insert a coordinate
 * transformation. It always finishes with a PositionIterator. getRowList drains the composed chain
 * into a RowList of copied rows. The coordinate transformation only happens once setDatasource has
 * supplied a datasource whose srs can be compared.
 */
package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.cbinfo.datasource.aggregate.Aggregator;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.execute.Execute;
import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.AggregateIterator;
import com.vellatra.cbinfo.datasource.iterators.ExecuteIterator;
import com.vellatra.cbinfo.datasource.iterators.FilterIterator;
import com.vellatra.cbinfo.datasource.iterators.JoinIterator;
import com.vellatra.cbinfo.datasource.iterators.PositionIterator;
import com.vellatra.cbinfo.datasource.iterators.RowMapperIterator;
import com.vellatra.cbinfo.datasource.iterators.SortedIterator;
import com.vellatra.cbinfo.datasource.iterators.TransformerIterator;
import com.vellatra.cbinfo.datasource.join.Join;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.cbinfo.datasource.parse.Parse;
import com.vellatra.cbinfo.datasource.union.Union;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.action.Sort;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandardDatasourceContext {
	private static final String MAXRESULT = "maxresult";
	private static final String SRS = "srs";
	private static final String CONDITION = "condition";
	private static final String USEINPUTPARAMETERS = "useinputparameters";
	private static final String ROOTELEMENT = "rootelement";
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
	private static final String PROJECTION = "projection";
	private static final String SORTORDER = "sortorder";
	private static final String AGGREGATOR = "aggregator";
	private static final String PARSE = "parse";
	private static final String COLUMNS = "columns";
	private static final String JOIN = "join";
	private static final String EXECUTE = "execute";
	private static final String ATTRIBUTEFILTER = "attributefilter";
	private static final String UNION = "union";
	private static final String COLUMN = "column";
	private static final String GML = "gml";
	private static final String PARSERTYPE = "parsertype";
	private String datasourceName = null;
	/**
	 * Only assigned through setDatasource. While it is null, composeIterator never adds a
	 * coordinate transformation.
	 */
	private Datasource datasource = null;
	private RowMapper rowMapper = null;
	private AttributeFilter attributeFilter = null;
	/**
	 * Ordered modifiers applied by composeIterator. The first entry wraps the base iterator
	 * directly and each later one wraps the previous result. Objects of types composeIterator does
	 * not recognise stay in the list but have no effect.
	 */
	private Vector rowModifiers = new Vector();

	private String geometryType = null;
	/**
	 * Default geometry column, restored by the XML constructor when the configured value is blank.
	 * It is handed to every RowMapperIterator.
	 */
	private String geometryColumn = "shape_wkt";
	private Endpoint endpoint = null;

	private Categories categories = null;

	/**
	 * Leaves name, endpoint and categories null.
	 */
	public StandardDatasourceContext() throws Exception {
	}

	public StandardDatasourceContext(String datasourceName) throws Exception {
		this.datasourceName = datasourceName;
		this.categories = new Categories();
	}

	/**
	 * Categories stay null here, unlike the Endpoint-only and name-only constructors, which always
	 * create a Categories.
	 */
	public StandardDatasourceContext(String datasourceName, Endpoint endpoint) throws Exception {
		this.datasourceName = datasourceName;
		this.endpoint = endpoint;
	}

	/**
	 * Categories inherit the endpoint's only when it is a StandardEndpointContext that has them.
	 */
	public StandardDatasourceContext(Endpoint endpoint) throws Exception {
		this.endpoint = endpoint;
		if (endpoint instanceof StandardEndpointContext && ((StandardEndpointContext) endpoint).getCategories() != null) {
			categories = new Categories(((StandardEndpointContext) endpoint).getCategories());

		} else {
			categories = new Categories();
		}
	}

	/**
	 * Reads name, geometry settings, modifiers and categories from the element. Any factory
	 * exception propagates and aborts construction.
	 */
	public StandardDatasourceContext(Node xmlConfig, Endpoint endpoint) throws Exception {
		this.endpoint = endpoint;

		datasourceName = XMLTools2.getAttribute(xmlConfig, NAME);

		Node geometryTypeNode = XMLTools2.getNode(xmlConfig, GEOMETRYTYPE);
		// The geometry type is lower-cased and trimmed, and a blank value leaves it null.
		if (geometryTypeNode != null) {
			String gt = XMLTools2.getNodeValue(geometryTypeNode);
			if (gt != null)
				gt = gt.toLowerCase().trim();
			if (gt != null && !gt.equalsIgnoreCase(""))
				geometryType = gt;
		}

		Node geometryColumnNode = XMLTools2.getNode(xmlConfig, GEOMETRYCOLUMN);
		// A geometrycolumn node with a null or blank value falls back to "shape_wkt".
		if (geometryColumnNode != null)
			geometryColumn = XMLTools2.getNodeValue(geometryColumnNode);
		if (geometryColumn == null || geometryColumn.trim().equals(""))
			geometryColumn = "shape_wkt";


		createDatasourceActions(xmlConfig);
		Node catNode = XMLTools2.getNode(xmlConfig, CATEGORIES);
		// Only a StandardEndpointContext endpoint passes its categories along with the local
		// categories node. Other endpoints, including null, use the node alone.
		if (endpoint instanceof StandardEndpointContext) {
			categories = new Categories(catNode, ((StandardEndpointContext) endpoint).
					getCategories());

		} else {
			categories = new Categories(catNode);
		}
	}

	/**
	 * Walks the direct children in document order and appends one modifier per recognised element
	 * name, compared case-sensitively. Text nodes and unknown names are skipped. Join, execute and
	 * union resolve other datasources through the global datasource manager.
	 */
	private void createDatasourceActions(Node xmlConfig) throws Exception
	{

		NodeList nl = xmlConfig.getChildNodes();
		for (int i = 0; nl != null && i < nl.getLength(); i++) {
			Node n = nl.item(i);

			if (n != null) {
				String nodeName = n.getNodeName();
				if (nodeName != null) {
					if (nodeName.equals(ATTRIBUTEFILTER))
					{

						String f = XMLTools2.getNodeValue(n);
						String useInputParm = XMLTools2.getAttribute(n, USEINPUTPARAMETERS);

						// Every attributefilter is added to the modifier list, but the
						// attributeFilter field keeps only the last one, which is what
						// getAttributeFilter returns.
						if (f != null) {
							String condition = XMLTools2.getAttribute(n, CONDITION);
							attributeFilter = new AttributeFilter(f, condition);
							if (StringUtil.isTrue(useInputParm))
								attributeFilter.setUseInputParameters(true);

							rowModifiers.add(attributeFilter);

						}

					} else if (nodeName.equals(JOIN)) {
						Join join = JoinXmlFactory.createJoin(GlobalRessources.getInstance().getDatasourceManager(),
								n);
						rowModifiers.add(join);

					} else if (nodeName.equals(EXECUTE)) {
						Execute execute = ExecuteXmlFactory.createExecute(GlobalRessources.getInstance().
								getDatasourceManager(), n);
						rowModifiers.add(execute);

					} else if (nodeName.equals(COLUMNS)) {
						// As with filters, only the last columns element's mapper remains in the
						// rowMapper field.
						rowMapper = RowMapperXmlFactory.createRowMapper(n);
						rowModifiers.add(rowMapper);

					} else if (nodeName.equals(AGGREGATOR)) {
						Aggregator aggregator = AggregateXmlFactory.createAggregator(n);
						rowModifiers.add(aggregator);

					} else if (nodeName.equals(SORTORDER)) {
						// getSorter returns null for an element without columns. That null is
						// still appended and later skipped by composeIterator's null check.
						Sort sort = SortOrderXmlFactory.getSorter(n);
						rowModifiers.add(sort);

					} else if (nodeName.equals(UNION)) {
						Union union = new Union(GlobalRessources.getInstance().getDatasourceManager(),
								XMLTools2.getAttribute(n, "datasource"),
								XMLTools2.getAttribute(n, COMMAND));
						rowModifiers.add(union);

					} else if (nodeName.equals(EXPRESSION)) {

						String datasourceExpression = XMLTools2.getNodeValue(n);

						// Blank or missing expression text adds nothing.
						if (datasourceExpression != null && ! datasourceExpression.trim().equals("")){
							String condition = XMLTools2.getAttribute(n, CONDITION);
							rowModifiers.add(new DSExpression(datasourceExpression, condition));
						}
					}
					else if (nodeName.equals(PARSE)) {
						String columnName = XMLTools2.getAttribute(n, COLUMN);
						String parserType = XMLTools2.getAttribute(n, PARSERTYPE);
						String rootElement = XMLTools2.getAttribute(n, ROOTELEMENT);

						// only the gml parser is supported
						if (columnName != null && parserType != null && parserType.trim().equals(GML))
							rowModifiers.add(new Parse( parserType, columnName, rootElement) );
					}

				}

			}

		}
	}


	/**
	 * Appends after everything read from XML, so the added action wraps outermost in
	 * composeIterator.
	 */
	public void addDatasourceAction(Object dsAction) {
		rowModifiers.add(dsAction);
	}

	public RowMapper getRowMapper() {
		return rowMapper;
	}

	/**
	 * Only replaces the field read by getRowMapper. Any mapper already in the modifier list keeps
	 * being applied.
	 */
	public void setRowMapper(RowMapper rowMapper) {
		this.rowMapper = rowMapper;
	}

	public AttributeFilter getAttributeFilter() {
		return attributeFilter;
	}

	public String getGeometryType() {
		return geometryType;
	}

	public Endpoint getEndpoint() {
		return endpoint;
	}




	/**
	 * Input may be null. The srs check then does not run, and the modifiers receive the null
	 * input.
	 */
	public Iterator composeIterator(Iterator baseIterator, Row input) throws Exception {

		Iterator iter = baseIterator;

		// if input contains srs and datasource has srs setting, then make
		// coordinate transformation if necessary
		if (iter != null && input != null && input.columnExists(SRS) && datasource != null) {
			// The input srs is compared case-insensitively with the datasource srs. The
			// transformation, from the datasource srs to the input srs, is added only if they
			// differ and the iterator is a SpatialIterator with a geometry column.
			String srs = input.column(SRS).toString();
			String dsSrs = datasource.getSrs();

			if (iter instanceof SpatialIterator &&
					srs != null && dsSrs != null && !srs.equalsIgnoreCase(dsSrs) &&
					((SpatialIterator) iter).getGeoColumn() != null
					)
				iter = new TransformerIterator((SpatialIterator) iter, dsSrs, srs);
		}


		// Each modifier wraps the current iterator, so later modifiers see rows already produced
		// by earlier ones. A sort placed before a filter, for example, sorts the unfiltered rows.
		for (int i = 0; rowModifiers != null && i < rowModifiers.size(); i++) {
			Object m = rowModifiers.get(i);
			if (m != null) {
				if (m instanceof AttributeFilter) {
					AttributeFilter filter = (AttributeFilter) m;


					// A tautological predicate adds no stage. A contradiction replaces the whole
					// chain built so far with a MEMIterator created from null, so earlier stages
					// are no longer consulted.
					Predicate p = filter.buildPredicate(input);
					if (!p.isTautologi()) {

						if (p.isContradiction()) {
							iter = new MEMIterator(null, true);
						} else {
							iter = new FilterIterator(iter, p);
							// With useinputparameters set, the input row supplies default values
							// to the filter.
							if (filter.isUseInputparameters() && input != null)
								((FilterIterator) iter).setDefaultValues(new RowAdapter(input));
						}
					}
				} else if (m instanceof Join) {
					iter = new JoinIterator(iter, input, (Join) m);
				}

				else if (m instanceof Execute) {
					iter = new ExecuteIterator(iter, input, (Execute) m);
				} else if (m instanceof RowMapper) {

					// With usedefaultvalues set, the input row is passed to the mapper iterator as
					// well.
					if (((RowMapper) m).isUseDefaultValues())
						iter = new RowMapperIterator(iter, (RowMapper) m,input);
					else
						iter = new RowMapperIterator(iter, (RowMapper) m);

					// Every mapper iterator gets the context's geometry column unless it is null
					// or empty.
					if (geometryColumn != null && !geometryColumn.equals(""))
						((RowMapperIterator) iter).setGeoColumn(geometryColumn);

				} else if (m instanceof Sort) {
					iter = new SortedIterator(iter, (Sort) m);
				} else if (m instanceof Aggregator) {
					iter = new AggregateIterator(iter, (Aggregator) m);

				} else if (m instanceof Union) {
					Union union = ((Union) m);
					iter = union.createIterator(iter, input);
				}
				else if (m instanceof DSExpression){
					DSExpression expr = (DSExpression)m;
					iter = expr.createIterator(iter, input);
				}

				else if (m instanceof Parse) {
					Parse parse = (Parse) m;
					iter = parse.createIterator(iter);
				}
			}
		}

		// The result is always wrapped in a PositionIterator, whatever modifiers were applied.
		PositionIterator posIter = new PositionIterator(iter);
		return posIter;
	}



	public RowList getRowList(Iterator baseIterator, Row input) throws Exception {
		Iterator iter = composeIterator(baseIterator, input);
		RowList rl = getRowList(iter);
		return rl;

	}



	/**
	 * Returns null both for a null iterator and for one with no rows, because the RowList is only
	 * created from the first row's metadata.
	 */
	public static RowList getRowList(Iterator iter) throws Exception {
		if (iter == null)
			return null;
		RowList rl = null;
		while (iter.hasNext()) {
			Row r = (Row) iter.next();
			if (rl == null)
				rl = r.getMetadata().createRowList();

			// needs to copy r as r is a reference..
			rl.add(r.copy().toRow());
		}

		return rl;
	}

	public String getGeometryColumn() {
		return geometryColumn;
	}

	/**
	 * Only affects RowMapperIterators created by later composeIterator calls.
	 */
	public void setGeometryColumn(String geometryColumn) {
		this.geometryColumn = geometryColumn;
	}

	public String getDatasourceName() {
		return datasourceName;
	}


	public Categories getCategories() {
		return categories;
	}

	public Datasource getDatasource() {
		return datasource;
	}

	public void setDatasource(Datasource datasource) {
		this.datasource = datasource;
	}



}
