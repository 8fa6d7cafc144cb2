/*
 * Builds a RowMapper from an XML element. Each "column" child with a non-blank name becomes a
 * ColumnMapper. Attributes on the element itself set default-value use, column appending and
 * excluded columns. StandardDatasourceContext calls this for a "columns" node and adds the result
 * to its ordered list of row modifiers.
 */
package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.cbinfo.datasource.mapping.ColumnMapper;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RowMapperXmlFactory {
	private static final String USEDEFAULTVALUES = "usedefaultvalues";
	private static final String EXCLUDECOLUMNS = "excludecolumns";
	private static final String APPENDCOLUMNS = "appendcolumns";
	private static final String TRUE = "true";
	private static final String BOOLEAN = "boolean";
	private static final String PREDICATE = "predicate";
	private static final String DOUBLE = "double";
	private static final String NUMBER = "number";
	private static final String STRING = "string";
	private static final String USAGE = "usage";
	private static final String TYPE = "type";
	private static final String NAME = "name";
	private static final String COLUMN = "column";
	private static final String OMIT = "omit";

	/**
	 * Column mappers are added in document order. An element with no usable columns still yields
	 * an empty RowMapper with its flags set, so the result is never null.
	 */
	public static RowMapper createRowMapper(Node xmlConfig) throws Exception {
		NodeList nl = XMLTools2.getNodeList(xmlConfig, COLUMN);
		RowMapper rowMapper = null;
		rowMapper = new RowMapper();

		if (nl != null && nl.getLength() > 0) {
			for (int i = 0; nl != null && i < nl.getLength(); i++) {

				String col = XMLTools2.getAttribute(nl.item(i), NAME);
				// Entries whose name attribute is missing or only whitespace are skipped without
				// error.
				if (col != null && !col.trim().equals("")) {
					Node n = nl.item(i);
					String name = XMLTools2.getAttribute(n, NAME);
					String type = XMLTools2.getAttribute(n, TYPE);
					String usage = XMLTools2.getAttribute(n, USAGE);
					String omit = XMLTools2.getAttribute(n, OMIT);

					String expression = XMLTools2.getNodeValue(n);

					// Type defaults to "string". "number" becomes "double" and "predicate" becomes
					// "boolean", matched case-insensitively. Any other value is passed trimmed to
					// ColumnTypes.getTypeIdx, so type=" Number " ends up as "double".
					if (type == null || type.trim().equals(""))
						type = STRING;
					type = type.trim();
					if (type.equalsIgnoreCase(NUMBER))
						type = DOUBLE;
					else if (type.equalsIgnoreCase(PREDICATE))
						type = BOOLEAN;

					// When the element has no text, the expression is the column name, so a column
					// named a with no body maps column a onto itself.
					if (expression == null || expression.trim().equals(""))
						expression = name;
					expression = expression.trim();

					ColumnMapper colMap = new ColumnMapper(name, expression, ColumnTypes.getTypeIdx(type), usage);
					if (omit != null && StringUtil.isTrue(omit))
						colMap.setOmit(true);
					rowMapper.add(colMap);
				}
			}
		}
		// A missing usedefaultvalues or appendcolumns attribute reads as false. excludecolumns is
		// handed over as the raw attribute string, which may be null.
		if (rowMapper != null) {
			String s = XMLTools2.getAttribute(xmlConfig, USEDEFAULTVALUES);
			rowMapper.setUseDefaultValues(s != null && StringUtil.isTrue(s));
			s = XMLTools2.getAttribute(xmlConfig, APPENDCOLUMNS);
			rowMapper.setAppendColumns(s != null && StringUtil.isTrue(s));

			s = XMLTools2.getAttribute(xmlConfig, EXCLUDECOLUMNS);
			rowMapper.setExcludeColumns(s);
		}
		return rowMapper;
	}

}
