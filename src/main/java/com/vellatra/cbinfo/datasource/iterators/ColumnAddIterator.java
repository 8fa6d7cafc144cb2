/*
 * Wraps another iterator and returns each row copied into metadata that has one extra column
 * appended. The extended metadata is built once, from the first row that arrives, and reused for
 * all later rows. Values are copied by column name, so the appended column is left unset unless
 * the source row has a column of the same name.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;

/**
 * Append a column with default empty values to each row
 * 
 *
 */
public class ColumnAddIterator implements SpatialIterator {
	private Iterator masterIterator=null;
	private String columnName=null;
	private String columnType=null;
	
	private RowMetadata rowMeta=null;
	/**
	 * Set only when the added column is of type geometry and the wrapped iterator is not spatial.
	 */
	private String geoColumn=null;
	
	public ColumnAddIterator(Iterator masterIterator, String columnName, String columnType) throws Exception {
		this.masterIterator=masterIterator;
		this.columnName=columnName;
		this.columnType=columnType;
		if( !(masterIterator instanceof SpatialIterator) && columnType.equalsIgnoreCase("geometry") )
			geoColumn=columnName; // Check if column is geometry column
	}

	protected void finalize() throws Throwable{
		try {
			close();
		}
		finally {
			super.finalize();
		}
	}
	public void reset() throws Exception{
		// rowMeta is kept across reset, so rows after a restart use the metadata built on the
		// first pass.
		masterIterator.reset();
	}
	
	public void close() throws Exception{
		// Nulls the wrapped iterator, so this wrapper cannot be used again after close.
		if( masterIterator!=null ) {
			masterIterator.close();
			masterIterator=null;
		}
	}
	public String getGeoColumn() {
		if( masterIterator instanceof SpatialIterator )
			return ((SpatialIterator)masterIterator).getGeoColumn();
		return geoColumn;
	}
	public boolean hasNext() throws Exception{
		return masterIterator.hasNext();
	}
	public Object next() throws Exception{
		Row r = (Row)masterIterator.next();
		if( r!=null ) {
			if( rowMeta==null ) {
				// First time, build the row metadata with the added column
				RowMetadata meta=RowMetadata.compose(r.getMetadata(), null);
				// "number" and "predicate" are aliases for "double" and "boolean". The field is
				// overwritten, and the lowercased name is looked up in ColumnTypes. An unknown
				// type only fails when the first row is read, not in the constructor.
				if( columnType.equalsIgnoreCase("number") )
					columnType="double";
				else
				if( columnType.equalsIgnoreCase("predicate") )
					columnType="boolean";
				int colTypeIdx=ColumnTypes.getTypeIdx(columnType.toLowerCase());
				if( colTypeIdx<0 )
					throw new Exception("Invalid column type '"+columnType+"'");
				ColumnMetadata cm=new ColumnMetadata(columnName, colTypeIdx);
				meta.add(cm);
				rowMeta=meta;
			}
			if( rowMeta!=null ) {
				Row r2=rowMeta.createRow();
				r2.copyValuesByColumnNames(r);
				r=r2;
			}
		}
		// A null row from the wrapped iterator is passed through unchanged.
		return r;
	}
}
