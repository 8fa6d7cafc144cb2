/*
 * Exercises rows and row lists created from one RowMetadata, copying, a named composite holding a
 * row list and a column, and lookup of a row by its id. It also checks the rules the metadata
 * enforces on unknown column names, rows of other metadata and composed rows.
 */
package com.vellatra.jdaf.pcollection;

import com.vellatra.jdaf.pcollection.action.SelectById;

import org.junit.Assert;
import org.junit.Test;

/**
 * Building and querying rows, lists and composites, and the metadata rules they rest on.
 */
public class PCollectionTest {

	private static RowMetadata themeMetadata() {
		return new RowMetadata("theme", new ColumnMetadata[] { new ColumnMetadata("Name", 5), new ColumnMetadata("scale", 4) });
	}

	@Test
	public void buildAndQuery() {
		RowList rl = themeMetadata().createRowList();
		Row r = rl.createRow();
		// Lookup by name ignores case: "name" and "SCALE" find Name and scale.
		r.column("name").set("roads");
		r.column("SCALE").set("25000");
		// The string "25000" stored in the type 4 column reads back as the long 25000 through
		// lookup by position.
		Assert.assertEquals(25000L, rl.row(0).column(1).toLong());
		Assert.assertEquals("roads", rl.row(0).column("Name").toString());

		// The copy is independent: changing its row leaves the original row's value as "roads".
		RowList copy = rl.copy().toRowList();
		copy.row(0).column(0).set("rivers");
		Assert.assertEquals("roads", r.column(0).toString());

		PComposite pc = new PComposite("result");
		pc.add(rl);
		pc.add(new Column("note", "hi"));
		// A composite finds members by name. The row list is found under its metadata name
		// "theme", and an unknown name gives null.
		Assert.assertSame(rl, pc.get("theme"));
		Assert.assertNull(pc.get("missing"));
		Assert.assertEquals("hi", pc.getFirstColumnWithName("note").toString());
		// Only column members count here, so the row list named theme is not returned.
		Assert.assertNull(pc.getFirstColumnWithName("theme"));
		// A row is not a row list, so the conversion gives null.
		Assert.assertNull(((PCollection) r).toRowList());

		SelectById select = new SelectById();
		// SelectById searches the composite by the row's id as a string and returns the very same
		// row object.
		select.setId(r.getId().toString());
		Assert.assertSame(r, select.execute(pc));
	}

	@Test
	public void metadataRules() {
		RowMetadata rm = themeMetadata();
		Row r = rm.createRow();
		try {
			r.column("nope");
			Assert.fail();
		} catch (IllegalArgumentException e) {
		}
		// The flag also affects rows created before it was set: an unknown name then gives a null
		// column instead of an exception.
		rm.setIgnoreColumnNotExist(true);
		Assert.assertTrue(r.column("nope").isNull());

		RowList rl = rm.createRowList();
		try {
			// A row list accepts only rows of its own metadata. A row from other metadata throws,
			// even though it also has a Name column.
			rl.add(new RowMetadata("other", new ColumnMetadata[] { new ColumnMetadata("Name", 5) }).createRow());
			Assert.fail();
		} catch (IllegalArgumentException e) {
		}

		Row extra = new RowBuilder().string("name", "lakes").integer("level", 2).build();
		r.column("scale").set(500);
		// compose merges columns by name ignoring case, so Name appears once and 2 + 2 columns
		// give 3. Name takes "lakes" from extra, because r's Name was never set.
		Row both = Row.compose(r, extra);
		Assert.assertEquals(3, both.size());
		Assert.assertEquals("lakes", both.column("Name").toString());
		Assert.assertEquals(500, both.column("scale").toInt());
		// removeColumn also ignores case, and the result has one column fewer.
		Assert.assertEquals(2, Row.removeColumn(both, "LEVEL").size());
	}
}
