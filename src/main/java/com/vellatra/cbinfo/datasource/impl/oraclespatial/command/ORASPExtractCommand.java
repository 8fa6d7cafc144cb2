/*
 * Runs ogr2ogr to fetch the rows of an Oracle Spatial table that fall in a bounding window, using
 * the table named by the context as the new layer name. execute merges the ogr2ogr input row
 * layout with the caller's input row. It then sets an OCI source string, the layer name, and a
 * SELECT built from the endpoint SRID and the window corners min_x_wc to max_y_wc. The ogr2ogr
 * return code comes back as a one-column result.
 */
package com.vellatra.cbinfo.datasource.impl.oraclespatial.command;

import java.math.BigDecimal;

import com.vellatra.cbinfo.datasource.impl.database.DBContext;
import com.vellatra.cbinfo.datasource.impl.database.command.DBCommand;
import com.vellatra.cbinfo.datasource.impl.oraclespatial.ORASPContext;
import com.vellatra.cbinfo.datasource.impl.oraclespatial.ORASPEndpoint;
import com.vellatra.cbinfo.datasource.util.Ogr2ogrUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.rowstorage.server.PConnection;

/**
 * Read data from the database via ogr2ogr
 *
 */
public class ORASPExtractCommand extends DBCommand {

	public ORASPExtractCommand() throws Exception {
		super("extract");
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public void remove() {

	}

	@Override
	public Object execute(PConnection connection, DBContext context, PCollection input) throws Exception {

		Ogr2ogrUtil ogr2ogrUtil = new Ogr2ogrUtil();
		Row extra = ogr2ogrUtil.getInputRowMetadata().createRow();

		// Composing places the ogr2ogr parameter columns and the caller's columns in one row, so
		// both can be set and read by name.
		Row inputRow = Row.compose(extra, input.toRow());

		String src = getSourceString((ORASPContext) context);
		inputRow.column("source_name").set(src);
		inputRow.column("nln").set(context.getTableName());
		inputRow.column("sql").set(getSqlString((ORASPContext) context, (Row) input));

		int rc = ogr2ogrUtil.runOgr2ogr(inputRow);
		Column result = new Column(new ColumnMetadata("returncode", 3));
		result.set(rc);

		return result;
	}

	/**
	 * Build sql string For example: select * from
	 * <database>
	 * . <tablename> where sdo_filter( <geometry_column>
	 * , mdsys.sdo_geometry( : 2003, in_srid, null, mdsys.sdo_elem_info_array(1,
	 * 1003, 3), mdsys.sdo_ordinate_array( in_rect.m_min_x_wc, in_rect.m_min_y_wc,
	 * in_rect.m_max_x_wc, in_rect.m_max_y_wc)), 'querytype=window') = 'TRUE' and (
	 * <filter>
	 * );
	 * 
	 * @param context
	 * @param inputRow
	 * @return
	 */
	private String getSqlString(ORASPContext context, Row inputRow) {
		ORASPEndpoint endpoint = (ORASPEndpoint) context.getEndpoint();
		int srid = endpoint.getSrid();
		// Each corner is parsed as a BigDecimal, so a non-numeric value throws
		// NumberFormatException before any SQL is built, and toPlainString avoids exponent
		// notation; for example, 1.5E+3 becomes 1500.
		String xmin = numericLiteral(inputRow, "min_x_wc");
		String ymin = numericLiteral(inputRow, "min_y_wc");
		String xmax = numericLiteral(inputRow, "max_x_wc");
		String ymax = numericLiteral(inputRow, "max_y_wc");
		String window = xmin + ", " + ymin + ", " + xmax + ", " + ymax;
		String columns = context.getTableColumnList();

		// With no column list, all columns of the table are selected. Otherwise the table geometry
		// column is aliased to the generic geometry column name and placed first; for example,
		// shape, geom and a,b give "shape as geom, a,b".
		if ((columns == null) || columns.trim().equals("")) {
			columns = context.getTableName() + ".*";

		} else {
			columns = context.getTableGeoColumn() + " as " + context.getGeometryColumn() + ", " + columns;

		}

		String sql = "select " + columns;

		String table = (context.getTableSchema() != null)
				? (context.getTableSchema() + "." + context.getTableName())
				: context.getTableName();

		sql += " from " + table;

		sql += " where (" + "sdo_filter(" + context.getTableGeoColumn() + ", " + "mdsys.sdo_geometry (" + "2003, " + srid
				+ ", " + "null, " + "mdsys.sdo_elem_info_array(1,1003,3)," + "mdsys.sdo_ordinate_array(" + window + ")), "
				+ "'querytype=window') = 'TRUE'" + ")";

		// An optional table filter is ANDed after the spatial window condition, inside its own
		// parentheses.
		if ((context.getTableFilter() != null) && !context.getTableFilter().equals("")) {
			sql += " and (" + context.getTableFilter() + ")";
		}

		return sql;
	}

	private static String numericLiteral(Row row, String columnName) {
		return new BigDecimal(row.column(columnName).toString().trim()).toPlainString();
	}

	/**
	 * Builds the source string for ogr2ogr, in the form
	 * OCI:user/password@tns:table
	 * 
	 * @param context
	 *            Endpoint and table definitions
	 * @return String for ogr2ogr
	 */
	private String getSourceString(ORASPContext context) {
		ORASPEndpoint endpoint = (ORASPEndpoint) context.getEndpoint();
		String user = endpoint.getUser();
		String pwd = endpoint.getPassword();
		String tns = endpoint.getTnsName();
		String table = context.getTableName();
		// A null TNS name leaves out the @ part, and a null user or password appears as the text
		// null; for example, u, p, db and roads give OCI:u/p@db:roads.
		String srcStr = "OCI:" + user + "/" + pwd + (tns != null ? "@" + tns : "") + ":" + table;
		return srcStr;

	}

}
