/*
 * Holds one parsed presentation definition and renders row lists with it. The constructor reads an
 * optional geometry element (datasource, dynamiclayer), a required columns element handed to
 * Items, any text elements, and an optional aggregations element turned into AggregatorBuilders
 * keyed by name. format builds a "presentation" composite in a fixed order: text columns,
 * extratext columns, a count, a geometry row, aggregator configs, then one "columns" list per
 * input row. The per-row lists come from Items or, with no items, from a raw listing of the row's
 * columns. When aggregations are included, each formatted list is also fed to aggregators built
 * for that call.
 */
package com.vellatra.cbinfo.datasource.presentation;

import com.vellatra.cbinfo.datasource.presentation.aggregation.Aggregator;
import com.vellatra.cbinfo.datasource.presentation.aggregation.AggregatorBuilder;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Presentation {
	public static final String CONDITIONBEHAVIOR_IGNORE = "ignore";
	public static final String CONDITIONBEHAVIOR_SKIP_LINE = "skip-line";
	public static final String CONDITIONBEHAVIOR_REMOVE_VALUE = "remove-value";
	/**
	 * Used by the three-argument format overload, so callers that pass no behavior drop lines
	 * whose condition fails.
	 */
	public static final String CONDITIONBEHAVIOR_DEFAULT = CONDITIONBEHAVIOR_SKIP_LINE;
	private static final String PRESENTATION = "presentation";
	private static final String GEOCOLUMN = "geocolumn";
	private static final String TEXT = "text";
	private static final String COLUMNS = "columns";
	private static final String DYNAMICLAYER = "dynamiclayer";
	private static final String DATASOURCE = "datasource";
	private static final String PLURAL = "plural";
	private static final String VALUE = "value";
	private static final String NAME = "name";
	private static final String GEOMETRY = "geometry";
	private String datasource = null;
	private String dynamiclayer = null;
	private Text[] texts = null;
	private Items items = null;
	/**
	 * Version of the source document at load time, compared by PresentationManager to detect a
	 * stale copy.
	 */
	private long version = 0;
	/**
	 * Stays null unless an aggregations element exists; a duplicate aggregation name replaces the
	 * earlier builder.
	 */
	private Map<String, AggregatorBuilder> aggregatorBuilders = null;
	private boolean includeAggregationsInOutput = false; //if true, the aggregations are added to the output.
		//Defaults to false.

	private static RowMetadata geoRM = null;	
	/**
	 * Leaves items, texts and aggregators null, so format emits just the count column and the raw
	 * per-row column listing.
	 */
	public Presentation() throws Exception {}
	public Presentation(Node config, long version) throws Exception {
		Node n = null;
		this.version = version;
		if ((n = XMLTools2.getNode(config, GEOMETRY)) != null) {
			datasource = XMLTools2.getAttribute(n, DATASOURCE);
			dynamiclayer = XMLTools2.getAttribute(n, DYNAMICLAYER);
		}
		// A missing columns element fails construction, whereas text, geometry and aggregations
		// are optional.
		if ((n = XMLTools2.getNode(config, COLUMNS)) == null) 
			throw new Exception("columns node missing in presentation");
		NodeList nl = XMLTools2.getNodeList(config, TEXT);
		// Texts must be built before the aggregation loop, which reads texts[0] for each builder's
		// entity.
		createTexts(nl);					
		items = new Items(n);

		if (geoRM == null)
		{
			geoRM = new RowMetadata(3);
			geoRM.set(0, new ColumnMetadata(DATASOURCE, 5));
			geoRM.set(1, new ColumnMetadata(DYNAMICLAYER, 5));
			geoRM.set(2, new ColumnMetadata(GEOCOLUMN, 5));																	
		}
		
		try {
			Node aggregationsList = XMLTools2.getNode(config, "aggregations");
			if (aggregationsList != null) {
				String includeInOutput = XMLTools2.getAttribute(aggregationsList, "includeInOutput");				
				// Only an aggregations element can switch output on; without one
				// includeAggregationsInOutput stays false.
				if (includeInOutput != null && XMLTools2.booleanValue(includeInOutput))
					includeAggregationsInOutput = true;
								
				NodeList aggregations = XMLTools2.getNodeList(aggregationsList, 
					"aggregation");
				aggregatorBuilders = new HashMap<String, AggregatorBuilder>();
				
				for (int i = 0; i < aggregations.getLength(); i++) {
					Node aggregation = aggregations.item(i);
				
					String aggregationType = XMLTools2.getAttribute(aggregation, 
							"type");
					String valueColumn = XMLTools2.getAttribute(aggregation, 
							"valuecolumn");
				
					AggregatorBuilder ab = new AggregatorBuilder(Aggregator.type.parseType(aggregationType), 
							valueColumn); //assumes that valueColumn always exists

					String groupbyColumn = XMLTools2.getAttribute(aggregation, 
							"groupbycolumn");
					if(groupbyColumn != null) {
						ab = ab.groupByColumnName(groupbyColumn);
					}
				
					String name = XMLTools2.getAttribute(aggregation, 
							"name");
					// Unnamed aggregations get a name from their position, e.g. the third
					// aggregation element becomes "aggregator.2".
					if (name == null)
						name = "aggregator." + Integer.toString(i);
					ab = ab.name(name);

					String displayName = XMLTools2.getAttribute(aggregation, 
							"displayname");
					if (displayName == null) 
						displayName = name;
					ab = ab.displayName(displayName);
					
					String countColumn = XMLTools2.getAttribute(aggregation,
							"countColumn");
					if(countColumn != null) 
						ab = ab.countColumnName(countColumn);
					
					String display = XMLTools2.getAttribute(aggregation, "display");					
					if (display != null)
						ab = ab.display(display);
					
					// Passing a count of 2 selects the first text's plural form when it has one,
					// otherwise its value.
					if (texts != null && texts.length > 0)
						ab = ab.entity(texts[0].getText(2));
					aggregatorBuilders.put(name, ab);
				}
				
			}
	
		} catch (Exception e) {
			// The wrapper keeps the original as its cause and copies its stack trace, so the trace
			// shows where loading actually failed.
			Exception newE = new Exception("Error in loading aggregations. " + e.toString(), e);
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}
		
	}
	/**
	 * Items releases its lines here; aggregatorBuilders and version are left as they are.
	 */
	public void remove() {
		texts = null;
		datasource = null;
		dynamiclayer = null;
		if (items != null)
			items.remove();
	}
	public long getPresentationVersion() {
		return version;
	}
	//equivalent to format(rl, defaultValues, null)
	public PComposite format(RowList rl, ValueInterface defaultValues) throws Exception {
		return format(rl, defaultValues, null);
	}
	//equivalent to format(rl, defaultValues, extratext, CONDITIONBEHAVIOR_DEFAULT, true)
	public PComposite format(RowList rl, ValueInterface defaultValues, Properties extratext) throws Exception {
		return format(rl, defaultValues, extratext, CONDITIONBEHAVIOR_DEFAULT, true);
	}
	//equivalent to: format(rl, defaultValues, null, conditionbehavior, includegeometry)
	public PComposite format(RowList rl, ValueInterface defaultValues, String conditionBehavior,
			boolean includeGeometry) throws Exception {
		return format(rl, defaultValues, null, conditionBehavior, includeGeometry);		
	}	
	public PComposite format(RowList rl, ValueInterface defaultValues, Properties extratext, String conditionBehavior,
			boolean includeGeometry) throws Exception {
		PComposite result = new PComposite(PRESENTATION);
		ColumnMetadata cm = null;
		Column c = null;
		Enumeration e = null;
		String name, value;
		// Each text chooses singular or plural from the row count; a null list counts as 0, so it
		// yields the plural when one is configured.
		for (int i = 0; texts != null && i < texts.length; i++) {
			cm = new ColumnMetadata(texts[i].getName(), 5);
			c = new Column(cm);
			if (rl == null)
				c.set(texts[i].getText(0));
			else
				c.set(texts[i].getText(rl.size()));
			result.add(c);
		}

		// Properties enumerates keys in hash order, so extratext columns do not follow insertion
		// order.
		if (extratext != null) {
			e = extratext.keys();
			while (e != null && e.hasMoreElements()) {
				name = (String)e.nextElement();
				value = extratext.getProperty(name);
				cm = new ColumnMetadata(name, 5);
				
				c = new Column(cm);
				c.set(value);
				result.add(c);
			}
		}			

		// The count is 0 for a null list, otherwise the number of input rows.
		c = new Column(new ColumnMetadata("count", 4));
		result.add(c);
		if (rl == null)
			c.set(0);
		else
			c.set(rl.size());
		
		// The geometry row is emitted only when the config gave a non-blank datasource; its
		// geocolumn column is never set here.
		if ((datasource != null) && (!datasource.trim().equals(""))) {
			Row geoRow = geoRM.createRow(GEOMETRY);
			geoRow.column(DATASOURCE).set(datasource);
			geoRow.column(DYNAMICLAYER).set(dynamiclayer);
			result.add(geoRow);
		}
		
		AggregatorCollection ac = null;
		// A fresh collection per call means the aggregated results cover only the rows passed to
		// this call.
		if (includeAggregationsInOutput)
			ac = new AggregatorCollection();

		// Aggregator configs are written whenever aggregations are configured, even if their
		// results are not included.
		if (this.aggregatorBuilders != null) {
			//Initialize aggregators
			PComposite aggregators = new PComposite("aggregators");
			// HashMap iteration order is unspecified, so aggregator configs and results need not
			// follow the order of the config file.
			Iterator it = aggregatorBuilders.entrySet().iterator();
			AggregatorBuilder ab = null;
			while(it.hasNext()) {
				Map.Entry<String, AggregatorBuilder> entry = (Map.Entry<String, AggregatorBuilder>)it.next();
				ab = entry.getValue();
				aggregators.add(ab.getConfig());
				if (includeAggregationsInOutput)
					ac.add(ab.build());
			}
			result.add(aggregators);
		}

		// The config constructor always sets items, so the raw listing below runs only for
		// instances made with the no-arg constructor.
		if (items != null) {
			for (int i = 0; rl != null && i < rl.size(); i++) {	 
				RowList formattedItems = items.formatRowList(rl.row(i),
						conditionBehavior, includeGeometry, defaultValues);
				formattedItems.setName(COLUMNS);
				result.add(formattedItems);
				// Aggregators receive the formatted label/value/format lists, not the raw input
				// rows.
				if (includeAggregationsInOutput)
					ac.put(formattedItems);
			}       	
			if (includeAggregationsInOutput)
				result.add(ac.getAggregations());
		} else {
			//no items configured: list the columns of each row
			RowMetadata lineRM = null;
			Row r = null;
			RowMetadata rm;
			ColumnMetadata column;
			String targetdisplayname = (extratext != null && extratext.containsKey("targetdisplayname")) ? 
					extratext.getProperty("targetdisplayname") : null; 
			lineRM = new RowMetadata(3);
			lineRM.set(0, new ColumnMetadata(Items.LABEL, 5));
			lineRM.set(1, new ColumnMetadata(Items.VALUE, 5));
			lineRM.set(2, new ColumnMetadata(Items.FORMAT, 5));
			for (int i = 0; rl != null && i < rl.size(); i++) {				
				r = rl.row(i);							
				RowList formattedItems = lineRM.createRowList();
				
				// The heading label is the 1-based row number unless a targetdisplayname was
				// supplied; its value is always that number, e.g. 3 for the third row.
				Row heading = formattedItems.createRow();
				heading.column(Items.FORMAT).set("heading");
				if (targetdisplayname == null)
					heading.column(Items.LABEL).set(i + 1);
				else
					heading.column(Items.LABEL).set(targetdisplayname);
				heading.column(Items.VALUE).set(i+1);
				
				
				// The label stores the expression text as a literal string; the value is the row's
				// id.
				Row pcolId = formattedItems.createRow();
				pcolId.column(Items.FORMAT).set("org-pcolid");
				pcolId.column(Items.LABEL).set("if IsDefined(shape_wkt) then "
						+ "GeometryType(shape_wkt) else 'GEOMETRY UNDEFINED' endif ");
				pcolId.column(Items.VALUE).set(r.getId().toString());
				rm = r.getMetadata();
				for (int h = 0; h < rm.size(); h++) {
					column = rm.column(h);
					// Alphanumeric and numeric columns and type index 6 are always listed; type
					// index 9 is listed only with includeGeometry. Listed lines get no format.
					if ((column.getType().isAlfanumeric() ||
							column.getType().isNumeric() ||
							column.getType().getIndex() == 6) ||
							(column.getType().getIndex() == 9 &&
							includeGeometry)) {
						Row line = formattedItems.createRow();
						line.column(Items.LABEL).set(rm.column(h).getName());
						line.column(Items.VALUE).set((r.column(h).toString()));
					}        			
				}
				formattedItems.setName(COLUMNS);
				result.add(formattedItems);
			}        
		}
		return result;
	}

	/**
	 * With no text elements texts stays null, and every loop over it is guarded for that.
	 */
	private void createTexts(NodeList l) throws Exception {
		if ((l != null) && (l.getLength() > 0)) {
	    	texts = new Text[l.getLength()];
	    	for (int i = 0; i < l.getLength(); i++)
	    		texts[i] = new Text(l.item(i));
		}
	}
	private class Text {
		private String name = null;
		private String value = null;
		private String plural = null;
		public Text(Node n) throws Exception {
			name = XMLTools2.getAttribute(n, NAME);
			value = XMLTools2.getAttribute(n, VALUE);				
			plural = XMLTools2.getAttribute(n, PLURAL);
		}
		/**
		 * Example: value "site" with plural "sites" gives "site" for a count of 1 and "sites" for
		 * 0 or 2; with no plural, value is returned for any count.
		 */
		public String getText(int recordCount) {
			if (recordCount != 1 && (plural != null && plural.length() > 0))
				return plural;
			return value;
		}
		public String getName() {
			// A text without a name attribute becomes a column named "text".
			if (name == null || name.equals("")) {
				return TEXT;
			}
			return name;
		}
	}

	/**
	 * Holds the aggregators built for one format call; put forwards each formatted list to every
	 * aggregator, and getAggregations collects their results in the order they were added.
	 */
	class AggregatorCollection {
		private List<Aggregator> myAggregators = null;
		public AggregatorCollection() {
			myAggregators = new ArrayList<>();
		}
		public void put(RowList rl) throws Exception {
			for (Aggregator a : myAggregators) {
				a.put(rl);
			}
		}
		public PComposite getAggregations() {
			PComposite aggregations = new PComposite("aggregations");
			for (Aggregator a : myAggregators) {
				aggregations.add(a.getAggregation());
			}
			return aggregations;
		}
		public void add(Aggregator newAggregator) {
			if(newAggregator != null)
				myAggregators.add(newAggregator);
		}
	}

}
