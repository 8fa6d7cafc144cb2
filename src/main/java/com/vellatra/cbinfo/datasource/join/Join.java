/*
 * Joins one master row at a time to rows read from a slave datasource. A key row is computed from
 * expressions over the master row and an optional input row; it is composed with both and passed
 * to the slave command. Each returned slave row that passes the optional join predicate is merged
 * with the master row into a result list. Keys, predicate, prefix and geometry column are set
 * before doJoin is called. The merged row layout is computed on the first join and reused after
 * that. An outer join returns the master row alone when nothing matches.
 */
package com.vellatra.cbinfo.datasource.join;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.expression.DatasourceResolver;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnPrefixIterator;
import com.vellatra.cbinfo.datasource.iterators.SMQLIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.Expression;
import com.vellatra.jdaf.expression.NamespaceAdapter;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;

import java.util.Vector;

public class Join {
	public static final String INNERJOIN = "innerjoin";
	public static final String OUTERJOIN = "outerjoin";

	private String datasourceName = null;
	private String commandName = null;
	private Vector keys = new Vector();
	private RowMetadata keyMetadata = null;
	private String jointype = null;
	private String geoColumn = null;

	private DatasourceManager dm = null;
	private Datasource ds = null;
	private Predicate joinPredicate = null;
	private String slaveRowColumnPrefix = null;
	private RowMetadata mergedRowMetadata = null;

	/**
	 * This constructor rejects outerjoin, ignoring case and surrounding spaces; the Datasource
	 * constructor accepts any join type.
	 */
	public Join(DatasourceManager dm, String jointype, String datasourceName, String commandName) throws Exception {
		if (jointype != null && jointype.trim().equalsIgnoreCase(OUTERJOIN))
			throw new Exception("Outer join is not supported in the datasource join clause");

		this.jointype = jointype;
		this.datasourceName = datasourceName;
		this.commandName = commandName;
		this.dm = dm;
	}

	public Join(Datasource ds, String commandName, String jointype) throws Exception {
		this.jointype = jointype;
		this.ds = ds;
		this.commandName = commandName;
		this.datasourceName = ds.getName();
	}

	public void setGeoColumn(String geoColumn) {
		this.geoColumn = geoColumn;
	}

	public String getGeoColumn() {
		return geoColumn;
	}

	public void setSlaveRowColumnPrefix(String slaveRowColumnPrefix) {
		this.slaveRowColumnPrefix = slaveRowColumnPrefix;
	}

	/**
	 * Clearing keyMetadata makes createKeyRow rebuild the key columns on the next join, so keys
	 * added between joins take effect.
	 */
	public void addKey(String key, Expression expr) {
		keys.add(new Key(key, expr));
		keyMetadata = null;
	}

	public void setJoinPredicate(Predicate joinPredicate) {
		this.joinPredicate = joinPredicate;
	}

	/**
	 * Returns null for an inner join with no matching slave rows. The outer-join checks here
	 * compare the trimmed type case-sensitively, so only lowercase "outerjoin" produces the
	 * master-only result.
	 */
	public RowList doJoin(Row masterRow, Row input) throws Exception {
		try {
			RowList slaveRowList = getSlaveRowList(masterRow, input);

			if (slaveRowList == null && jointype != null && jointype.trim().equals(OUTERJOIN))
				return returnMasterRow(masterRow);

			RowList mergedRowList = null;

			for (int i = 0; slaveRowList != null && i < slaveRowList.size(); i++) {
				Row slaveRow = slaveRowList.row(i);
				// The merged layout is built from the first slave row and then kept for every
				// later call, so all master and slave rows are expected to share their layouts.
				if (mergedRowMetadata == null && slaveRow != null)
					mergedRowMetadata = RowMetadata.compose(masterRow.getMetadata(), slaveRow.getMetadata());

				boolean doJoin = true;

				if (joinPredicate != null) {
					NamespaceAdapter namespace = new NamespaceAdapter();

					namespace.addNamespace("a", new RowAdapter(masterRow));
					namespace.addNamespace("b", new RowAdapter(slaveRow));

					CascadingAdapter ca = new CascadingAdapter(new RowAdapter(masterRow),
							new CascadingAdapter(new RowAdapter(slaveRow), namespace));

					// Inside the predicate, columns are addressed as a.name for the master row and
					// b.name for the slave row.
					doJoin = joinPredicate.evaluate(namespace);
				}

				if (doJoin) {
					Row mergedRow = Row.compose(mergedRowMetadata, slaveRow, masterRow);
					mergedRowList = addToRowList(mergedRowList, mergedRow);
				}
			}

			if (mergedRowList == null && jointype != null && jointype.trim().equals(OUTERJOIN))
				return returnMasterRow(masterRow);
			else
				return mergedRowList;
		}
		catch (Exception e) {
			// The wrapper names the datasource and keeps the original stack trace, so the failure
			// points to where it happened rather than to this line.
			Exception e2 = new Exception("Error joining rows to datasource '" + datasourceName + "'. " + e.getMessage(), e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}

	/**
	 * Pads the master row with the slave columns when the slave metadata can be found. If the
	 * lookup fails or returns null, the error is only printed, and the list is built on the master
	 * row's own layout.
	 */
	private RowList returnMasterRow(Row masterRow) {
		if (mergedRowMetadata == null) {
			RowMetadata srm = null;

			try {
				srm = getSlaveRowMetadata();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			if (srm != null)
				mergedRowMetadata = RowMetadata.compose(masterRow.getMetadata(), srm);
			else
				return addToRowList(masterRow.getMetadata().createRowList(), masterRow);
		}
		RowList rl = mergedRowMetadata.createRowList();

		return addToRowList(rl, masterRow);
	}

	/**
	 * A connection is opened and closed on every call. The datasource is looked up by name each
	 * time unless one was given to the constructor.
	 */
	private RowList getSlaveRowList(Row masterRow, Row input) throws Exception {
		Datasource ds = (this.ds != null ? this.ds : dm.getDatasource(datasourceName));

		if (ds == null)
			throw new Exception("Error in datasource join. Datasource '" + datasourceName + "' does not exist.");

		Command command = ds.getCommand(commandName);

		if (command == null)
			throw new Exception(
					"Error in datasource join. Command '" + commandName + "' is not defined in datasource '" + datasourceName + "'.");

		Object context = ds.getContext();
		Endpoint endpoint = ds.getEndpoint();

		Connection con = null;
		Iterator iter = null;
		RowList slaveRows = null;

		try {
			con = endpoint.createConnection();

			Row keyRow = createKeyRow(masterRow, input);
			// When an input row is given, it is composed first, ahead of the master row and then
			// the key row.
			Row inputRow = (input == null ? Row.compose(masterRow, keyRow) : Row.compose(input, Row.compose(masterRow, keyRow)));

			iter = con.createIterator(command, context, inputRow);

			if (slaveRowColumnPrefix != null)
				iter = new ColumnPrefixIterator(iter, slaveRowColumnPrefix);

			while (iter.hasNext()) {
				Row r = (Row) iter.next();

				slaveRows = addToRowList(slaveRows, r);
			}
		}
		finally {
			if (iter != null) {
				iter.close();
				iter = null;
			}
			if (con != null) {
				con.close();
				con = null;
			}
			ds = null;
			command = null;
			context = null;
			endpoint = null;
		}

		// This stays null when the slave command returns no rows, because addToRowList creates the
		// list only on the first row.
		return slaveRows;
	}

	/**
	 * Column names come from the datasource's column-metadata rows, with the slave prefix
	 * prepended. Without that metadata, an outer join on a datasource with a "read" command runs a
	 * query and copies the layout of its first row. Otherwise null is returned.
	 */
	private RowMetadata getSlaveRowMetadata() throws Exception {
		Datasource ds = (this.ds != null ? this.ds : dm.getDatasource(datasourceName));
		RowList rl = ds.getColumnMetadata(true);
		RowMetadata rm = null;

		if (rl != null) {
			rm = new RowMetadata(0);
			for (int i = 0; rl != null && i < rl.size(); i++) {
				Row r = rl.row(i);

				String name = r.column("columnname").toString();
				String type = r.column("columntype").toString();

				if (slaveRowColumnPrefix != null)
					name = slaveRowColumnPrefix + name;

				ColumnMetadata cm = new ColumnMetadata(name, ColumnTypes.getTypeIdx(type));
				rm.add(cm);
			}
		}
		else if (jointype.equalsIgnoreCase(Join.OUTERJOIN) && ds.getCommand("read") != null) {
			SMQLIterator iter = null;

			try {
				// The query alias drops one trailing dot from the prefix; for example, a prefix of
				// "b." becomes the alias "b".
				String prefix = (slaveRowColumnPrefix != null && slaveRowColumnPrefix.endsWith(".")
						? slaveRowColumnPrefix.substring(0, slaveRowColumnPrefix.length() - 1) : slaveRowColumnPrefix);

				iter = new SMQLIterator("select * from " + datasourceName + " as " + prefix,
						new DatasourceResolver(GlobalRessources.getInstance().getDatasourceManager()));

				if (iter != null && iter.hasNext()) {
					Row r = (Row) iter.next();

					if (r != null)
						rm = r.getMetadata().copy();
				}
			}
			finally {
				if (iter != null)
					iter.close();
			}
		}

		return rm;
	}

	/**
	 * A null list is created from the first row's metadata. A null row leaves the list as it was,
	 * which may still be null.
	 */
	private RowList addToRowList(RowList rl, Row r) {
		if (r != null) {
			if (rl == null)
				rl = r.getMetadata().createRowList();

			Row r2 = rl.createRow();
			r2.copyValuesByColumnNames(r);
		}

		return rl;
	}

	/**
	 * The column type follows the expression kind, and the column keeps the key's name.
	 */
	private void createKeyMetadata() {
		keyMetadata = new RowMetadata(0);

		for (int i = 0; i < keys.size(); i++) {
			Key k = (Key) keys.get(i);
			int type = 0;

			// column type indices: 2 numeric, 1 boolean, 5 string
			if (k.expr instanceof NumExpression)
				type = 2;
			else if (k.expr instanceof Predicate)
				type = 1;
			else
				type = 5;

			keyMetadata.add(new ColumnMetadata(k.key, type));
		}
	}

	/**
	 * Each key expression is evaluated against the input row composed ahead of the master row. For
	 * example, a NumExpression key "id" becomes a numeric column "id" holding the resulting
	 * double.
	 */
	private Row createKeyRow(Row masterRow, Row input) throws Exception {
		if (keyMetadata == null)
			createKeyMetadata();

		Row keyRow = keyMetadata.createRow();
		Row r = (input == null ? masterRow : Row.compose(input, masterRow));

		for (int i = 0; i < keys.size(); i++) {
			Key k = (Key) keys.get(i);

			if (k.expr instanceof NumExpression) {
				double d = k.expr.toNumExpression().evaluate(new RowAdapter(r));
				keyRow.column(k.key).set(d);
			}
			else if (k.expr instanceof Predicate) {
				boolean b = k.expr.toPredicate().evaluate(new RowAdapter(r));
				keyRow.column(k.key).set(b);
			}
			else {
				String s = k.expr.toStringExpression().evaluate(new RowAdapter(r));
				keyRow.column(k.key).set(s);
			}
		}

		return keyRow;
	}

	/**
	 * Pairs a key column name with the expression that computes its value from the master row.
	 */
	private class Key {
		String key = null;
		Expression expr = null;

		public Key(String key, Expression expr) {
			this.key = key;
			this.expr = expr;
		}
	}
}
