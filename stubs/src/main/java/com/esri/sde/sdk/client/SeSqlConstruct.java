package com.esri.sde.sdk.client;

/**
 * Stand-in for the SQL construct of the ArcSDE client (com.esri.sde.sdk.client), part of the
 * in-process replacement of an ArcSDE server: the table a query reads and its where clause (see
 * SeWhere for what the clause may hold). Without a where clause every row is read.
 */
public class SeSqlConstruct {

	private String table;
	private String where = null;

	public SeSqlConstruct(String table) {
		this.table = table;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	String getTable() {
		return table;
	}

	String getWhere() {
		return where;
	}
}
