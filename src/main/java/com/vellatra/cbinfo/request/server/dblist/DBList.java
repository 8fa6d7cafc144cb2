/*
 * Builds a composite result for a list defined by an XML configuration node: the node names a
 * database endpoint, a base select, criteria with fields and dropdown option queries, and sort
 * choices. getPC parses a key string into criteria, turns the configured criteria into SQL AND
 * fragments, chooses the order-by, and then assembles a description row, the parsed keys, each
 * criterion with its options, and the item rows. The steps share instance fields filled by init
 * and the compute methods, so they depend on the order getPC calls them in. The connection opened
 * in init is closed when getPC ends.
 */
package com.vellatra.cbinfo.request.server.dblist;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.database.DBConnection;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.rowstorage.server.PConnection;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DBList {
	DBEndpoint dbEndPoint = null;
	Node nodConfig = null;
	String criteria = null;
	String listName = null;
	String listOf = null;
	String listItem = null;
	Properties prpCriteria = null;
	/**
	 * Fragments start with " and\n", so the configured SQL they follow must already end inside a
	 * WHERE condition. init never clears either buffer, so a second getPC call on the same
	 * instance appends to the clauses from the first call.
	 */
	StringBuffer globalWhereClause = new StringBuffer(""); // to be added to dropdown list SQL (defined by <options>)
	StringBuffer specificWhereClause = new StringBuffer(""); // to be added to actual list SQL
	String orderByClause = "";
	String groupByClause = "";

	DBCommand dbCommand = null;
	DatasourceManager dm = null;
	PConnection pc = null;

	RowMetadata listDescription_rm = null;
	RowMetadata criteriaDescription_rm = null;
	RowMetadata option_rm = null;

	PComposite pList = null;
	Row listDescription = null;
	PComposite pCriteriaList = null;
	RowList rlItems = null;


	public DBList(DatasourceManager datasourceManager, Node confNode ) {
		this.nodConfig = confNode;
		this.dm = datasourceManager;
	}

	/**
	 * keys has the form "name.value|name.value". Each step after init reads the fields set by the
	 * steps before it. The finally block closes the connection whether the result is returned or a
	 * step throws.
	 */
	public PCollection getPC(String keys) throws Exception {
		criteria = keys;
		init();
		try {
			populatePrpCriteria();
			computeWhereClauses();
			computeOrderByClause();
			return createPC();
		} finally {
			pc.close();
		}
	}

	private PCollection createPC() throws Exception {
		pList = new PComposite( "dblist" );

		listDescription = new Row(listDescription_rm);
		listDescription.column("dblist").set(listName);
		listDescription.column("dblistkey").set(criteria);
		// The date is stored as text, for example in the form 2000-01-31.
		listDescription.column("generateddate").set(new SimpleDateFormat("yyyy-MM-dd").format(new Date()).toString());
		listDescription.column("globalwhere-gw").set(globalWhereClause.toString());
		listDescription.column("specificwhere-rl").set(specificWhereClause.toString());

		pList.add(listDescription);
		appendKeyList(pList);
		appendCriteriaList(pList);
		appendItems(pList);

		return pList;
	}

	private void appendItems(PComposite pList) throws Exception {
		RowList rlItems = getrlItems();
		pList.add(rlItems);
		// The item count can only be set once the query has run. The description row was added to
		// pList earlier, so this value still reaches the result.
		listDescription.column("itemcount").set(rlItems.size());
	}

	private RowList getrlItems() throws Exception {
		StringBuffer bufSQL = new StringBuffer();

		// The SQL is assembled as select, then the specific where fragments, then Group By, then
		// Order By. For example, "select a from t where x=1" becomes "select a from t where x=1
		// and\nregion = 'EU'\nOrder By a".
		bufSQL.append(XMLTools2.getNodeValue(nodConfig, "select"));
		bufSQL.append(specificWhereClause);
		bufSQL.append(groupByClause);
		bufSQL.append(orderByClause);

		String query = bufSQL.toString();

		return getItemsRowList(pc, query);
	}

	private RowList getItemsRowList(PConnection pc, String query) throws Exception {

		Connection jcon = pc.getConnection();
		PreparedStatement ps = jcon.prepareStatement(query);
		try {

		ps.execute();
		ResultSet rs = ps.getResultSet();
	    ResultSetMetaData rsmd = rs.getMetaData();

	    int nc = rsmd.getColumnCount();
	    ColumnMetadata[] cm = new ColumnMetadata[nc];
	    for (int c=0;c<nc;c++) {
	       	// The item columns take their names from the result set. Their count and order match
	       	// the query, and resultSetGetRow fills them by position.
	       	cm[c] = new ColumnMetadata(rsmd.getColumnName(c+1), 5);
	    }
	    RowMetadata rm = new RowMetadata("item", cm, true);

	    RowList rl = rm.createRowList("items");

		while(rs.next()) {
			resultSetGetRow(rs, rl.createRow());
		}
		rs.close();

		return rl;
		} finally {
			ps.close();
		}
	}

	private void appendCriteriaList(PComposite pList) throws Exception {
		pCriteriaList = new PComposite( "criterialist" );
		pList.add(pCriteriaList);

		// Every configured criteria element produces an entry, whether or not a value for it was
		// passed in the keys.
		NodeList nlCriteria = XMLTools2.getNodeList(nodConfig, "criteria");
		for(int i=0;i<nlCriteria.getLength();i++) {
			appendCriteria(pCriteriaList, XMLTools2.getAttribute(nlCriteria.item(i), "name"));
		}
	}

	private void appendCriteria(PComposite pCriteriaList, String criteriaName) throws Exception {
		PComposite pCriteria = new PComposite( "criteria" );
		Row criteriaDescription = new Row(criteriaDescription_rm);
		criteriaDescription.column("name").set(criteriaName);
		if( prpCriteria.containsKey(criteriaName) ) {
			criteriaDescription.column("value").set(prpCriteria.getProperty(criteriaName));
		} else {
			criteriaDescription.column("value").set("");
		}
		pCriteria.add(criteriaDescription);
		pCriteriaList.add(pCriteria);

		RowList rlOptions = getrlOptions(criteriaName);
		if( rlOptions != null ) {
			pCriteria.add(getrlOptions(criteriaName));
		}
	}

	private RowList getrlOptions(String criteriaName) throws Exception {
		StringBuffer bufSQL = new StringBuffer();

		// The criterion name is placed into the XPath predicate inside single quotes.
		Node nlCriteria = XMLTools2.getNode(nodConfig, "criteria[@name='" + criteriaName + "']");
		Node nodOptions = XMLTools2.getNode(nlCriteria, "options");

		if (nodOptions != null) {
			bufSQL.append(XMLTools2.getNodeValue(nlCriteria, "options"));

			// options can be restricted (to global/specific where-clauses) on being set or not set

			if( prpCriteria.containsKey(XMLTools2.getAttribute(nlCriteria,"name")) ) {
				// If the criterion has a value, the restrictonset attribute chooses the
				// restriction. Otherwise restrictonnotset chooses it. "gw" appends the global
				// fragment, and "rl" appends the specific fragment rebuilt without some criteria.
				// Any other value adds no restriction.
				if( XMLTools2.getAttribute(nodOptions,"restrictonset").equals("gw") ) {
					bufSQL.append(globalWhereClause);
				} else if( XMLTools2.getAttribute(nodOptions,"restrictonset").equals("rl") ) {
					Properties excludeKeys = new Properties();
					// The criterion's own condition is left out. With it, the option query would
					// match only the value that is already chosen.
					excludeKeys.setProperty(criteriaName, "");
					try {
						// The optional exclude attribute names one more criterion to leave out. If
						// reading it throws, only the criterion itself is excluded.
						excludeKeys.setProperty(XMLTools2.getAttribute(nodOptions,"exclude"), "");
					} catch( Exception e) {
							;
					}
					bufSQL.append(getSpecificWhereClauseExcluding(excludeKeys));
				}
			} else if (XMLTools2.getAttribute(nodOptions,"restrictonnotset").equals("gw")) {
				bufSQL.append(globalWhereClause);
			} else if (XMLTools2.getAttribute(nodOptions,"restrictonnotset").equals("rl")) {

				Properties excludeKeys = new Properties();
				excludeKeys.setProperty(criteriaName, "");
				try {
					excludeKeys.setProperty(XMLTools2.getAttribute(nodOptions,"exclude"), "");
				} catch( Exception e) {
						;
				}
				bufSQL.append(getSpecificWhereClauseExcluding(excludeKeys));
			}

			// The orderby attribute text is appended as it stands after a newline, so it must
			// carry its own Order By keyword.
			bufSQL.append("\n" + XMLTools2.getAttribute(nodOptions,"orderby"));

			String query = bufSQL.toString();

			return getOptionsRowList(pc, query);
		}
		return null;
	}

	private RowList getOptionsRowList(PConnection pc, String query) throws Exception {
		Connection jcon = pc.getConnection();
		PreparedStatement ps = jcon.prepareStatement(query);
		try {

		ps.execute();
		ResultSet rs = ps.getResultSet();
	    // Options use the fixed columns text and value, filled by position, so the options query's
	    // first two columns become the text and the value.
	    RowList rl = option_rm.createRowList("options");
		while(rs.next()) {
			resultSetGetRow(rs, rl.createRow());
		}
		rs.close();

		return rl;
		} finally {
			ps.close();
		}
	}

    void resultSetGetRow(ResultSet rs, Row row) throws Exception
    {
    	Column col = null;
        // i walks the row's columns from 0, while n walks the result set's columns from 1. Both
        // advance together, so row column i takes result column i+1.
        int i=0, n=1, s=row.size();
        try {
	        for(;i<s; i++) {
	        	col = row.column(i);
	            try {
		        	// A SQL NULL makes toString throw. The inner catch swallows that, so the
		        	// column keeps its previous value and the loop moves on to the next column.
		        	col.set(rs.getObject(n).toString());
	            } catch( Exception e) {
		        	;
	            }
	            n++;
	        }
        } catch( Exception e ) {
        	System.out.println("Error getting result-data for column " + col.getName() + " value " + rs.getObject(n).toString());
        	throw new Exception("Error getting result-data for column " + col.getName() + " value " + rs.getObject(n).toString());
        }
    }

	/**
	 * Builds the same " and\nfield op value" fragments as computeWhereClauses, skipping keys found
	 * in excludeKeys. It returns a new string and leaves both buffers unchanged.
	 */
	private String getSpecificWhereClauseExcluding(Properties excludeKeys) throws Exception {
		Enumeration e = prpCriteria.keys();
		StringBuffer thisSpecificWhereClause = new StringBuffer();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			if( !excludeKeys.containsKey(key) ) {
				// Only criteria elements that have a field child produce a condition. Keys with no
				// such element add nothing.
				Node nodCrit = XMLTools2.getNode(nodConfig, "criteria[@name='" + key + "' and " + "field]");
				if( nodCrit != null ) {
					Node nodField = XMLTools2.getNode(nodCrit, "field");
					String operator;
					try {
						operator = XMLTools2.getAttribute(nodCrit, "operator");
					} catch( Exception ex ) {
						operator = "=";
					}
	        		String value;
	        		if( XMLTools2.getAttribute(nodField, "isstring").equals("1")) {
		        		// Single quotes are doubled, so O'Brien becomes 'O''Brien'.
		        		value = "'" + prpCriteria.getProperty(key).replace("'", "''") + "'";
	        		} else {
		        		// Non-string values must parse as a number. Otherwise the exception ends
		        		// the whole getPC call.
		        		value = numericLiteral(prpCriteria.getProperty(key));
	        		}
	        		String fieldName = XMLTools2.getAttribute(nodField, "name");
	        		thisSpecificWhereClause.append(" and\n" + fieldName + " " + operator + " " + value);
				}
	        }
		}
		return thisSpecificWhereClause.toString();
	}

	private void appendKeyList(PComposite pList) throws Exception {
		// The keys reuse the criterion name/value metadata, one row per parsed key. Their order
		// follows Properties enumeration, not the order in the input.
		RowList keys = criteriaDescription_rm.createRowList("keys");
		Enumeration e = prpCriteria.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			Row thisKey = keys.getMetadata().createRow("key");
			thisKey.column("name").set(key);
			thisKey.column("value").set(prpCriteria.getProperty(key));
			keys.add(thisKey);
        }
		pList.add(keys);
	}

	private void computeOrderByClause() throws Exception {
		Node nodOrderBy;
		// The orderby element that carries a default attribute sets the starting Order By from its
		// value attribute.
		nodOrderBy = XMLTools2.getNode(nodConfig, "orderby[@default]");
		if( nodOrderBy != null ) {
			orderByClause = "\nOrder By " + XMLTools2.getNodeValue(nodOrderBy, "@value");
		}

		// A "sort" key picks the orderby element with that name and overrides the default. An
		// unknown name keeps the default.
		if( prpCriteria.containsKey("sort")) {
			Node nodSort = XMLTools2.getNode(nodConfig, "orderby[@name='" + prpCriteria.getProperty("sort") + "']");
			if( nodSort != null ) {
				nodOrderBy = nodSort;
				orderByClause = "\nOrder By " + XMLTools2.getNodeValue(nodOrderBy, "@value");
			}
		}

		try {
			// If the chosen orderby element has dogroup="dogroup", the same value text also
			// becomes the Group By. If reading the attribute throws, no grouping is added.
			if( nodOrderBy != null && XMLTools2.getAttribute(nodOrderBy, "dogroup").equals("dogroup")) {
				groupByClause = "\nGroup By " + XMLTools2.getNodeValue(nodOrderBy, "@value");
			}
		} catch( Exception e) {
				;
		}
	}

	private void computeWhereClauses() throws Exception {
		Enumeration e = prpCriteria.keys();
		// Properties enumeration order is unspecified, so the conditions may appear in any order.
		// Because they are all ANDed together, the order does not change which rows match.
		while(e.hasMoreElements()) {
        	String key = (String)e.nextElement();
        	Node nodCrit = XMLTools2.getNode(nodConfig, "criteria[@name='" + key + "' and field]");
        	if( nodCrit != null ) {
        		Node nodField = XMLTools2.getNode(nodCrit, "field");

        		String operator;
        		try {
        			// If reading the operator attribute throws, the condition uses "=".
        			operator = XMLTools2.getAttribute(nodCrit, "operator");
        		} catch( Exception ex ) {
        			operator = "=";
        		}

        		String value;
        		if( XMLTools2.getAttribute(nodField, "isstring").equals("1")) {
	        		value = "'" + prpCriteria.getProperty(key).replace("'", "''") + "'";
        		} else {
	        		value = numericLiteral(prpCriteria.getProperty(key));
        		}
        		String fieldName = XMLTools2.getAttribute(nodField, "name");

        		specificWhereClause.append(" and\n" + fieldName + " " + operator + " " + value);
        		// Only criteria marked isglobal="1" also restrict the option queries that use the
        		// global fragment.
        		if( XMLTools2.getAttribute(nodCrit, "isglobal").equals("1")) {
        			globalWhereClause.append(" and\n" + fieldName + " " + operator + " " + value);
        		}
        	}
        }
	}

	private static String numericLiteral(String value) {
		// The BigDecimal constructor is used only as a check: text such as "12.5" passes through
		// unchanged, while "abc" throws NumberFormatException.
		new BigDecimal(value);
		return value;
	}

	private void populatePrpCriteria() {
		// A null key string yields no criteria. For example, "region.EU|price.1.5" gives region=EU
		// and price=1.5, because only the first dot splits a piece.
		String[] critArray = criteria == null ? new String[0] : criteria.split("\\|");
		prpCriteria = new Properties();
		for (int i=0; i<critArray.length;i++) {
			int dotPos = critArray[i].indexOf(".");
			// Pieces without a dot are skipped. A repeated name keeps its last value, because
			// setProperty overwrites.
			if (dotPos < 0) continue;
			prpCriteria.setProperty(critArray[i].substring(0,dotPos), critArray[i].substring(dotPos+1));
		}
	}

	private void init() throws Exception {
		ColumnMetadata[] listDescription_cm = {
				new ColumnMetadata("dblist",			  5)
				, new ColumnMetadata("dblistkey", 		  5)
				, new ColumnMetadata("filtertext", 5)
				, new ColumnMetadata("itemcount", 		  5)
				, new ColumnMetadata("sorttext",		  5)
				, new ColumnMetadata("generateddate",	  5)
				, new ColumnMetadata("globalwhere-gw",	  5)
				, new ColumnMetadata("specificwhere-rl",  5)
		};
		listDescription_rm = new RowMetadata("description", listDescription_cm);

		ColumnMetadata[] criteriaDescription_cm = {
				new ColumnMetadata("name", 5)
				, new ColumnMetadata("value", 5)
		};
		criteriaDescription_rm = new RowMetadata("description", criteriaDescription_cm);

		ColumnMetadata[] optionDescription_cm = {
				new ColumnMetadata("text", 5)
				, new ColumnMetadata("value", 5)
		};
		option_rm = new RowMetadata("options", optionDescription_cm);

        listName = XMLTools2.getAttribute(nodConfig,"name");
        listOf = XMLTools2.getAttribute(nodConfig,"listof");
        // The select element's item attribute is read from the configuration node.
        listItem = XMLTools2.getAttribute(XMLTools2.getNode(nodConfig,"select"),"item");

		String endPointName = XMLTools2.getAttribute(nodConfig,"endpoint");
		// The endpoint named by the configuration must be a DBEndpoint whose connection is a
		// DBConnection. Otherwise the casts throw before any SQL runs.
		dbEndPoint = (DBEndpoint) dm.getEndpoint(endPointName);
		pc = ((DBConnection) dbEndPoint.createConnection()).getPConnection();
	}

}
