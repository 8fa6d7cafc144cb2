/*
 * Wraps another iterator and returns each row without the named columns. On the first row it
 * derives the reduced metadata once by removing each listed column that exists; names the source
 * lacks are ignored. Every row is then copied by column name into that metadata, which keeps only
 * the surviving columns. After close, hasNext returns false and next returns null.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

/**
 * Remove a column from the iterator
 * 
 *
 */
public class ColumnRemoveIterator implements SpatialIterator {
	private Iterator masterIterator=null;
	private String[] columnName=null;
	
	private RowMetadata rowMeta=null;
	
	public ColumnRemoveIterator(Iterator masterIterator, String columnName) throws Exception {
		this.masterIterator=masterIterator;
		this.columnName=new String[1];
		this.columnName[0]=columnName;
	}
	public ColumnRemoveIterator(Iterator masterIterator, String[] columnName) throws Exception {
		this.masterIterator=masterIterator;
		this.columnName=new String[columnName.length];
		int i=0;
		for( String s:columnName )
			this.columnName[i]=columnName[i++];
		this.columnName=columnName;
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
		masterIterator.reset();
	}
	
	public void close() throws Exception{
		if( masterIterator!=null ) {
			masterIterator.close();
			masterIterator=null;
		}
	}
	public String getGeoColumn() {
		if( masterIterator instanceof SpatialIterator )
			return ((SpatialIterator)masterIterator).getGeoColumn();
		return null;
	}
	public boolean hasNext() throws Exception{
		if( masterIterator==null )
			return false;
		else
			return masterIterator.hasNext();
	}
	public Object next() throws Exception{
		if( masterIterator==null )
			return null;
		
		Row r = (Row)masterIterator.next();
		if( r!=null ) {
			if( rowMeta==null ) {
				// First time, remove the columns from the rowmetadata instance
				rowMeta=RowMetadata.compose(r.getMetadata(), null);
				// A listed name that is missing, or that appears twice, is skipped because
				// columnExist is checked before each removal.
				for( String s:columnName )
					if( rowMeta.columnExist(s) )
						rowMeta.remove(s);
			}
			if( rowMeta!=null ) {
				Row r2=rowMeta.createRow();
				// Copying by name drops the removed columns, because the target row has no slot
				// for them.
				r2.copyValuesByColumnNames(r);
				r=r2;
			}
		}
		return r;
	}
}
