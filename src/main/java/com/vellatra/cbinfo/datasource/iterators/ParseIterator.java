package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.impl.wfs.GMLParser;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

/**
 * Parses the text of one column of each master row as GML and returns the parsed rows one at a
 * time.
 */
public class ParseIterator implements SpatialIterator{
	private Iterator 	masterIterator 	= null;
	private String		parserType		= null;							// Parser type.
	private String		columnName		= null;							// Name of column to parse/extract from
	private String		geoColumn		= null;							// Name of the geometry column.
	private RowMetadata rm				= null;							// Use this to be independent from the parsers.
	private RowList		rl				= null;							// read ahead buffer
	private int			index			= 0;							// Current position in read ahead buffer
	private GMLParser	gmlParser		= null;
	private int			iteratorCount	= 1;

	
	public ParseIterator( Iterator _masterIterator, String _parserType, String _columnName, String _rootElement) throws Exception {
		masterIterator	= _masterIterator;
		parserType		= _parserType;
		columnName		= _columnName;
		// We currently only suport GML.
		gmlParser=new GMLParser();
		// The root element is handed to the parser once and used for every parsed value.
		gmlParser.setRootElement(_rootElement);
	}

	protected void finalize() throws Throwable {
		try {
			close();
		}
		finally {
			super.finalize();
		}
	}

    public String  getGeoColumn() {
    	return geoColumn;
    }

	public  void  reset() throws Exception {
		if ( masterIterator!=null)		masterIterator.reset();
		if ( rl!=null) { rl.removeAll(); rl=null; }
		index		= 0;
	}
	
	public  void  close() throws Exception {
		if ( masterIterator!=null)		{ masterIterator.close(); masterIterator=null; }
		geoColumn		= null;
		rm				= null;
		columnName		= null;
	}

	public boolean hasNext() throws Exception {
		// Drops an exhausted buffer so that parseNext reads from the next master row.
		if ( rl!=null && index>=rl.size() ) rl=null;
		if ( rl==null || index>=rl.size()) parseNext();
		return ( rl!=null && index<rl.size() );
	}

	//----------------------------------------------------------------
    // Return the next parsed row, converted to the first parsed metadata if needed.
    //----------------------------------------------------------------
	public Object next() throws Exception {
		if ( hasNext() ) {
			Row r1 = rl.row(index++);
			// Rows whose metadata differs from the first parsed list are copied by column name
			// into a row of that metadata. This way all returned rows share the first layout.
			if ( rm!=null && !r1.getMetadata().equals(rm) ) {
				Row r2 = rm.createRow();
				r2.copyValuesByColumnNames(r1);
				return r2;
			} else {
				return r1;
			}
		}
		return null;
	}

	//----------------------------------------------------------------
	// Will parse the next value in the selected column
	//----------------------------------------------------------------
	private void parseNext() throws Exception {
		rl=null;
		index=0;
		// Master rows that are null, lack the column or hold a null value are skipped. A parse
		// returning null also keeps the loop reading.
		while ( rl==null && masterIterator.hasNext() ) {
			Row  r = (Row) masterIterator.next();
			// Get string row(s) out of message.
			if ( r==null || !r.columnExists(columnName) || r.column(columnName).isNull() ) continue;
			rl = gmlParser.getRowList(r.column(columnName).toString());
			// Keep the metadata of the first parsed list and find its geometry column.
			if ( rm==null && rl!=null ) {
				// Metadata and geometry column are taken only from the first parsed list. If
				// several columns have type index 9, the last one is used.
				rm=rl.getMetadata();
				for ( int i=0; i<rm.size(); i++ ) {
					// Type index 9 is the geometry column type.
					if ( rm.column(i).getType().getIndex()==9 ) {
						geoColumn=rm.columnName(i);
					}
				}
			}
		}
	}

}
