/*
 * Checks the column type registry and the Column values built on it. Type names map back to their
 * indices, values set on a column are converted by its type index, and columns bound to and read
 * from an in-memory HSQLDB table keep their text form. Every column comes from col, so the columns
 * differ only in type index.
 */
package com.vellatra.jdaf.pcollection;

import com.vellatra.jdaf.pcollection.types.ColumnTypes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.Assert;
import org.junit.Test;

/**
 * Column types: names and indices, the conversion of values by type, and reading and binding
 * them through JDBC.
 */
public class ColumnTypesTest {

	/**
	 * Builds a one-column value of the given type index; no assertion depends on the name c.
	 */
	private static Column col(int type) {
		return new Column(new ColumnMetadata("c", type));
	}

	@Test
	public void namesAndIndices() {
		// Index 8 and indices above 10 are not in this list, so only these nine are checked for
		// the name round trip.
		int[] known = { 1, 2, 3, 4, 5, 6, 7, 9, 10 };
		for (int i = 0; i < known.length; i++)
			Assert.assertEquals(known[i], ColumnTypes.getTypeIdx(ColumnTypes.getTypeName(known[i])));
		// A lookup by name accepts "Double" as index 2, and an unregistered name such as "number"
		// gives -1 instead of an exception. The instance method Type, by contrast, throws
		// IllegalArgumentException for index -1.
		Assert.assertEquals(2, ColumnTypes.getTypeIdx("Double"));
		Assert.assertEquals(-1, ColumnTypes.getTypeIdx("number"));
		try {
			ColumnTypes.getInstance().Type(-1);
			Assert.fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void conversionByType() {
		Column b = col(1);
		// Type 1 turns the string "ja" into true, and the column reports itself as boolean and not
		// numeric.
		b.set("ja");
		Assert.assertTrue(b.toBoolean() && b.isBoolean() && !b.isNumeric());
		Column l = col(4);
		l.set(12.7);
		// For type 4 the value 12.7 reads back as "12": the fraction is dropped, not rounded up to
		// 13.
		Assert.assertEquals("12", l.toString());
		Column s = col(5);
		s.set(2.5);
		Assert.assertEquals(2.5, s.toDouble(), 0);
		Column t = col(6);
		t.set("2020-01-02");
		// A date without a time reads back as midnight of that day.
		Assert.assertEquals(Timestamp.valueOf("2020-01-02 00:00:00"), t.toTimestamp());
		Column g = col(9);
		g.set("POINT (1 2)");
		// Type 9 parses WKT text into a geometry; the point's y is 2, and its text form is the
		// same WKT.
		Assert.assertEquals(2, g.toGeometry().getCoordinate().y, 0);
		Assert.assertEquals("POINT (1 2)", g.toString());

		Column l2 = col(4);
		l2.set(9);
		// Comparison within type 4 is numeric: 9 sorts before 12, the value stored from 12.7.
		Assert.assertTrue(l2.compare(l) < 0);
		Column s2 = col(5);
		s2.set("ærø");
		s.set("zebra");
		// The string comparison is expected to put "zebra" before "ærø".
		Assert.assertTrue(s.compare(s2) < 0);
		l.setIndicatedNull();
		// After setIndicatedNull, a column equals a fresh, never-set column of the same type.
		Assert.assertTrue(l.isIndicatedNull() && l.equals(col(4)));
	}

	@Test
	public void jdbcReadAndBind() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:h1types", "SA", "")) {
			con.createStatement().execute("create table t (i integer, n decimal(12,0), d decimal(10,2), s varchar(20), ts timestamp, b boolean, bin varbinary(8))");
			// Type indices pair up by position with the table's columns and with values: integer
			// 3, decimal(12,0) 4, decimal(10,2) 2, varchar 5, timestamp 6, boolean 1, varbinary 7.
			int[] types = { 3, 4, 2, 5, 6, 1, 7 };
			Object[] values = { 7, 123456789012L, 2.25, "x", Timestamp.valueOf("2021-03-04 05:06:07"), true, new byte[] { 1, 2 } };
			PreparedStatement ps = con.prepareStatement("insert into t values (?,?,?,?,?,?,?)");
			for (int i = 0; i < types.length; i++) {
				Column c = col(types[i]);
				c.setObject(values[i]);
				// JDBC parameters start at 1, hence i + 1.
				c.setStatementObject(i + 1, ps);
			}
			ps.execute();
			ResultSet rs = con.createStatement().executeQuery("select * from t");
			rs.next();
			for (int i = 0; i < types.length; i++) {
				// The metadata built from the result set must map each SQL type back to the index
				// used for binding; the column name serves as the assertion message.
				ColumnMetadata cm = new ColumnMetadata(i + 1, rs.getMetaData());
				Assert.assertEquals(cm.getName(), types[i], cm.getType().getIndex());
				Column c = new Column(cm);
				c.getResultSetObject(i + 1, rs);
				Column expected = col(types[i]);
				expected.setObject(values[i]);
				// Values are compared by text form against a column filled the same way as for
				// binding, so a timestamp or byte array counts as equal when it prints the same.
				Assert.assertEquals(cm.getName(), expected.toString(), c.toString());
			}
		}
	}
}
