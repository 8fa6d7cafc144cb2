/*
 * Holds one parsed presentation definition and renders a list of data rows into a PComposite named
 * "presentation". The constructor reads an optional geometry element, a required columns element
 * (handed to Items), any text elements, and an optional aggregations element whose entries become
 * AggregatorBuilder objects keyed by name. format adds, in order: one column per text, chosen
 * singular or plural by row count; any extra text properties; a count column; an optional geometry
 * row; and the aggregator configs. It then adds one formatted "columns" list per input row. When
 * aggregations are flagged for output, each formatted list is also fed to built aggregators, whose
 * results are added last.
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
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Presentation
{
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
	//************************************************************************
	//*
	//*  member variables
	//*
	//************************************************************************
	private String datasource = null;
	private String dynamiclayer = null;
	private Text[] texts = null;
	private Items items = null;
	/**
	 * The document version supplied by the caller; PresentationManager compares it with the cache
	 * to decide whether to rebuild.
	 */
	private long version = 0;
	
	/**
	 * Stays null when the configuration has no aggregations element, and format then adds no
	 * aggregators composite.
	 */
	private Map<String,AggregatorBuilder> aggregatorBuilders = null;
	private boolean includeAggregationsInOutput = false;
	
	private static RowMetadata geoRM = null;
	
	
	public Presentation(Node config, long version)throws Exception
	{
		this.version = version;
		Node geoNode = XMLTools2.getNode(config, GEOMETRY);
		
		if (geoNode != null)
		{
			datasource = XMLTools2.getAttribute(geoNode, DATASOURCE);
			dynamiclayer = XMLTools2.getAttribute(geoNode, DYNAMICLAYER);
		}
		Node columnsNode = XMLTools2.getNode(config, COLUMNS);
		// Only the columns element is required; geometry, texts and aggregations may all be
		// absent.
		if (columnsNode == null)throw new Exception("columns node missing in presentation");
		
		NodeList nl = XMLTools2.getNodeList(config, TEXT);
		createTexts(nl);
		
		items = new Items(columnsNode);
		// Shared static metadata built on first construction; format fills only the datasource and
		// dynamiclayer columns of it.
		if (geoRM == null)
		{
			geoRM = new RowMetadata(3);
			geoRM.set(0, new ColumnMetadata(DATASOURCE, 5));
			geoRM.set(1, new ColumnMetadata(DYNAMICLAYER, 5));
			geoRM.set(2, new ColumnMetadata(GEOCOLUMN, 5));
		}
		// Any exception in this block is rethrown with a prefix, keeping the original as cause and
		// copying its stack trace.
		try
		{
			Node aggregationsList = XMLTools2.getNode(config, "aggregations");
			if (aggregationsList != null)
			{
				String includeInOutput = XMLTools2.getAttribute(aggregationsList,"includeInOutput");
				if (includeInOutput != null && XMLTools2.booleanValue(includeInOutput))
				{
					includeAggregationsInOutput = true;
				}
				NodeList aggregations = XMLTools2.getNodeList(aggregationsList, "aggregation");
				aggregatorBuilders = new HashMap<String,AggregatorBuilder>();
				for (int i = 0; i < aggregations.getLength();i++)
				{
					Node aggregation = aggregations.item(i);
					String typeName = XMLTools2.getAttribute(aggregation, "type");
					String valueColumn = XMLTools2.getAttribute(aggregation,"valuecolumn");
					AggregatorBuilder ab = new AggregatorBuilder(Aggregator.type.parseType(typeName),valueColumn);
					String groupbyColumn = XMLTools2.getAttribute(aggregation,"groupbycolumn");
					if (groupbyColumn != null)
					{
						ab = ab.groupByColumnName(groupbyColumn);
					}
					String name = XMLTools2.getAttribute(aggregation,"name");
					// An unnamed aggregation is named by its position, so the third one becomes
					// "aggregator.2"; a repeated name replaces the earlier builder in the map.
					if (name == null)name = "aggregator."+Integer.toString(i);
					ab = ab.name(name);
					String displayName = XMLTools2.getAttribute(aggregation,"displayname");
					if (displayName == null)displayName = name;
					ab = ab.displayName(displayName);
					String countColumn = XMLTools2.getAttribute(aggregation,"countColumn");
					if (countColumn != null)
					{
						ab = ab.countColumnName(countColumn);
					}
					String display = XMLTools2.getAttribute(aggregation,"display");
					if (display != null)
					{
						ab = ab.display(display);
					}
					// getText(2) returns the first text's plural form when one is set, otherwise
					// its singular value.
					if (texts != null && texts.length > 0)ab = ab.entity(texts[0].getText(2));
					aggregatorBuilders.put(name,ab);
				}
			}
		}
		catch(Exception e)
		{
			Exception newE = new Exception("Error in loading aggregations. "+e.toString(),e);
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}
	}

	
	
	public void remove()
	{
		texts = null;
		datasource = null;
		dynamiclayer=null;

		if (items != null)items.remove();
	}
	public long getPresentationVersion()
	{
		return version;
	}
	public PComposite format(RowList rl, ValueInterface defaultValues)throws Exception
	{
		return format(rl,defaultValues,null);
	}
	/**
	 * Each call builds a new result composite; rl may be null, which is treated as zero rows.
	 */
	public PComposite format(RowList rl, ValueInterface defaultValues, Properties extratext)throws Exception
	{
		PComposite result = new PComposite(PRESENTATION);
		for (int i = 0; texts != null && i < texts.length;i++)
		{
			ColumnMetadata cm = new ColumnMetadata(texts[i].getName(),5);
			Column c = new Column(cm);
			// The row count picks the wording: with value "record" and plural "records", one row
			// gives "record", while zero or three rows give "records".
			if (rl == null)
			{
				c.set(texts[i].getText(0));
			}
			else
			{
				c.set(texts[i].getText(rl.size()));
			}
			result.add(c);
		}
		if (extratext != null)
		{
			// Keys are cast to String; since Properties is a hash table, these columns appear in
			// no defined order.
			Enumeration e = extratext.keys();
			while(e != null && e.hasMoreElements())
			{
				String name = (String)e.nextElement();
				String value = extratext.getProperty(name);
				ColumnMetadata cm = new ColumnMetadata(name, 5);
				Column c = new Column(cm);
				c.set(value);
				result.add(c);
			}
		}
		// Holds the number of input rows, or 0 when rl is null.
		Column count = new Column(new ColumnMetadata("count", 4));
		result.add(count);
		if (rl == null)
		{
			count.set(0);
		}
		else
		{
			count.set(rl.size());
		}
		// The geometry row is added only for a non-blank datasource; its geocolumn is left unset.
		if (datasource != null && !datasource.trim().equals(""))
		{
			Row geoRow = geoRM.createRow(GEOMETRY);
			geoRow.column(DATASOURCE).set(datasource);
			geoRow.column(DYNAMICLAYER).set(dynamiclayer);
			result.add(geoRow);
		}
		AggregatorCollection ac = null;
		// ac exists only when this flag is set, and every later use of ac checks the same flag.
		if (includeAggregationsInOutput)
		{
			ac = new AggregatorCollection();
		}
		if (aggregatorBuilders != null)
		{
			PComposite aggregators = new PComposite("aggregators");
			// HashMap iteration order, so aggregator configs need not follow the configuration
			// order.
			for (Map.Entry<String,AggregatorBuilder> entry : aggregatorBuilders.entrySet())
			{
				AggregatorBuilder ab = entry.getValue();
				aggregators.add(ab.getConfig());
				if (includeAggregationsInOutput)
				{
					// build is called again on every format call.
					ac.add(ab.build());
				}
			}
			result.add(aggregators);
		}
		
		
		for (int i =0; rl != null && i < rl.size();i++)
		{
			// Each input row yields its own list of formatted columns, filtered by each column's
			// condition.
			RowList formattedItems = items.formatRowList(rl.row(i),defaultValues);
			formattedItems.setName(COLUMNS);
			result.add(formattedItems);
			if (includeAggregationsInOutput)
			{
				ac.put(formattedItems);
			}
		}
		// Aggregation results are added only after every row has been put.
		if (includeAggregationsInOutput) result.add(ac.getAggregations());
		return result;
	}
	
	private void createTexts(NodeList nl)throws Exception
	{
		if (nl != null && nl.getLength() > 0)
		{
			texts = new Text[nl.getLength()];
			for (int i = 0; i < nl.getLength(); i++)
			{
				texts[i] = new Text(nl.item(i));
			}
		}
	}
	
	private class Text
	{
		private String name = null;
		private String value = null;
		private String plural = null;

		public Text(Node n)throws Exception
		{
			name = XMLTools2.getAttribute(n, NAME);
			value = XMLTools2.getAttribute(n, VALUE);
			plural = XMLTools2.getAttribute(n,PLURAL);
		}
		public String getText(int recordCount)
		{
			// Exactly one record selects the singular value; any other count, including zero,
			// selects the plural when it is non-empty.
			if (recordCount == 1 || plural == null || plural.length() == 0)
			{
				return value;
			}
			return plural;
		}
		public String getName()
		{
			// Unnamed texts all become columns named "text", so several unnamed texts give several
			// columns with the same name.
			if (name == null || name.equals(""))return TEXT;
			return name;
		}
	}

	/**
	 * Fans each formatted row list out to every collected aggregator and then gathers their
	 * results into one "aggregations" composite; add ignores null aggregators.
	 */
	class AggregatorCollection
	{
		private List<Aggregator> myAggregators = null;
		public AggregatorCollection()
		{
			myAggregators = new ArrayList<Aggregator>();
		}
		public void put(RowList rl)throws Exception
		{
			for (Aggregator a : myAggregators)
			{
				a.put(rl);
			}
		}
		public PComposite getAggregations()
		{
			PComposite aggregations = new PComposite("aggregations");
			for (Aggregator a : myAggregators)
			{
				aggregations.add(a.getAggregation());
			}
			return aggregations;
		}
		public void add(Aggregator newAggregator)
		{
			if (newAggregator != null)
			{
				myAggregators.add(newAggregator);
			}
		}
	}


}
