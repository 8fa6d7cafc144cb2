/*
 * Wraps another row iterator and always holds the next row in a one-row buffer. If a geo column is
 * given, each row is rebuilt: that column's text is parsed as WKT into a geometry and stored in a
 * column named shape_wkt. The constructor, reset and next all refill the buffer through
 * getNextRowToGive. Otherwise rows pass through unchanged. The outgoing metadata is built once,
 * from the first converted row, so every incoming row is taken to share that layout.
 */
package com.vellatra.cbinfo.datasource.impl.embedded.iterator;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

public class EmbeddedIterator implements SpatialIterator {
	private Iterator incomingIterator = null;
	private String geoColumn = null;
	private boolean doGeoConvert = false;
	/**
	 * Cached layout for converted rows; null until the first conversion, and reset does not clear
	 * it.
	 */
	private RowMetadata outgoingRowMetadata = null;

	WKTReader wr = null;
	/**
	 * The buffered row; null means the incoming iterator is exhausted.
	 */
	private Row rowToGiveNext = null;

	public EmbeddedIterator(Iterator incomingIterator, String geoColumn) throws Exception {
		this.incomingIterator = incomingIterator;
		if (geoColumn != null) {
			this.doGeoConvert = true;
			this.geoColumn = geoColumn;
			wr = new WKTReader();
		}

		// Reading ahead here lets hasNext answer from the buffer; an empty source leaves it null
		// at once.
		this.rowToGiveNext = getNextRowToGive();
	}

	@Override
	public void reset() throws Exception {
		incomingIterator.reset();
		rowToGiveNext = getNextRowToGive();
	}

	@Override
	public void close() throws Exception {
		incomingIterator.close();
		geoColumn = null;
		incomingIterator = null;
		outgoingRowMetadata = null;
		wr = null;
		rowToGiveNext = null;
	}

	@Override
	public boolean hasNext() throws Exception {
		return rowToGiveNext != null;
	}

	@Override
	public Row next() throws Exception {
		if (hasNext()) {
			Row returnRow = rowToGiveNext;
			// Refill before returning so hasNext already describes the row after this one.
			rowToGiveNext = getNextRowToGive();
			return returnRow;
		} else {
			throw new IllegalStateException("No next");
		}
	}

	/**
	 * Copies each incoming column's name and type index into new metadata, then drops the geo
	 * column and adds shape_wkt. For incoming columns a, geom and b, the result holds a, b and
	 * shape_wkt.
	 */
	private RowMetadata convert(Row incomingIteratorRow) throws Exception {
		if (this.doGeoConvert) {
			RowMetadata incomingIteratorRowMetaData = incomingIteratorRow.getMetadata();
			RowMetadata returnRowMetadata = new RowMetadata(incomingIteratorRowMetaData.size());
			for (int i = 0; i < incomingIteratorRowMetaData.size(); i++) { //including the geo column
				ColumnMetadata cm = incomingIteratorRowMetaData.column(i);
				returnRowMetadata.set(i, new ColumnMetadata(cm.getName(), cm.getType().getIndex()));
			}

			//Now all the metadata for the return row is set only the geo column: remove it and add the new column with correct name 
			returnRowMetadata.remove(this.geoColumn);
			returnRowMetadata.add(new ColumnMetadata("shape_wkt", 9));

			return returnRowMetadata;
		} else {
			throw new IllegalStateException("Convert called, but conversion is not necessary");
		}

	}

	private Row getNextRowToGive() throws Exception {
		if (incomingIterator.hasNext()) {
			if (this.doGeoConvert) {
				return geoConvert((Row) incomingIterator.next());
			} else {
				return (Row) incomingIterator.next();
			}
		} else {
			return null;
		}
	}

	private Row geoConvert(Row incomingIteratorRow) throws Exception {
		if (this.doGeoConvert) {
			if (this.outgoingRowMetadata == null) {
				this.outgoingRowMetadata = convert(incomingIteratorRow);
			}
			Row returnRow = new Row(this.outgoingRowMetadata);

			returnRow.copyValuesByColumnNames(incomingIteratorRow);

			// A value that is not valid WKT makes the reader throw, and that exception leaves next
			// or the constructor.
			Geometry geometry = wr.read(incomingIteratorRow.column(this.geoColumn).toString());
			returnRow.column("shape_wkt").set(geometry); //set returnRow's Geo Column with incomingIteratorRows's geo column content
			return returnRow;
		} else {
			throw new IllegalStateException("geoConvert called, but conversion is not necessary");
		}
	}

	/**
	 * Builds the list with the first remaining row's metadata and returns null instead of an empty
	 * list when nothing is left; rows already taken by next are not included.
	 */
	public RowList toRowList() throws Exception {
		if (hasNext()) {
			Row row = next();
			RowList returnList = new RowList(row.getMetadata());
			returnList.add(row);
			while (hasNext()) {
				returnList.add(next());
			}
			return returnList;
		} else
			return null; //Empty
	}

	@Override
	public String getGeoColumn() {
		return "shape_wkt";
	}
}
