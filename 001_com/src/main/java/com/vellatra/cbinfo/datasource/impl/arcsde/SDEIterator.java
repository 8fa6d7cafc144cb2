/*
 * Reads the rows of an SDE layer's table and turns each fetched SeRow into a Row, with shape
 * columns converted to JTS geometries. The query can be narrowed by shape filters and a where
 * clause. The constructor records only the column list, the table description and the filters.
 * reset builds and runs the query on the first hasNext or next call. Reading keeps one row of
 * look-ahead in the field next, so setFilter and setColumnRenames must be called before that first
 * read.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.esri.sde.sdk.client.SeColumnDefinition;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeException;
import com.esri.sde.sdk.client.SeFilter;
import com.esri.sde.sdk.client.SeLayer;
import com.esri.sde.sdk.client.SeObjectId;
import com.esri.sde.sdk.client.SeQuery;
import com.esri.sde.sdk.client.SeRow;
import com.esri.sde.sdk.client.SeShape;
import com.esri.sde.sdk.client.SeShapeFilter;
import com.esri.sde.sdk.client.SeSqlConstruct;
import com.esri.sde.sdk.client.SeTable;
import com.esri.sde.sdk.client.SeVersion;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.sql.Timestamp;
import java.util.Properties;

public class SDEIterator implements Iterator, SpatialIterator {
	
	private SeLayer layer = null;
	private RowMetadata rm = null;
	private SeConnection conn = null;
	private SeSqlConstruct sqlConstruct = null;
	private SeQuery spatialQuery = null;
	/**
	 * Column definitions from table.describe(); their order fixes the column index used both for
	 * metadata and for reading values in next().
	 */
	private SeColumnDefinition[] tableDef = null;
	/**
	 * Look-ahead buffer holding the row the following next() call returns; null once the query is
	 * exhausted.
	 */
	private Row next = null;

	private String[] cols = null;
	private SeShapeFilter[] filters = null;
	private SeVersion version = null;
	private SDEGeometryBuilders gb = new SDEGeometryBuilders(new GeometryFactory(new PrecisionModel(8388608)));
	private Properties columnRenames = null;
	private boolean isInitDone = false; 
	private boolean columnnamesToLowercase = true;
	
	public SDEIterator(SeConnection conn, SeLayer layer, SeTable table, SeVersion version, SeShape[] shape, int method) throws Exception {
		
		try {
			this.layer = layer;
			this.conn = conn;
			sqlConstruct = new SeSqlConstruct(layer.getQualifiedName());
			this.version = version;
			
			tableDef = table.describe();			
			cols = new String[tableDef.length];
			for (int i=0; i < tableDef.length; i++) {
				cols[i] = tableDef[i].getName();
			} 
			
			if (shape != null) {
				filters = new SeShapeFilter[shape.length];
				SeShapeFilter filter = null;
				for (int i=0; i < shape.length; i++) {
					filter = new SeShapeFilter(layer.getQualifiedName(), layer.getSpatialColumn(), shape[i], method);
					filters[i] = filter;
				}
			}			
		} catch (SeException e) {
			Exception newExp = SDEUtil.extractSDEError(e);
			throw newExp;
		}
	}
	
	/**
	 * Maps each SDE type code to a ColumnMetadata type code, lowercases the names and then applies
	 * columnRenames. Codes without a case are printed as unknown and get the same type as code 5.
	 */
	private void createRowMetadata() {
		
		ColumnMetadata[] cmArray = new ColumnMetadata[tableDef.length];
		ColumnMetadata cm = null;
		int type = -1;

		for (int i=0; i < tableDef.length; i++) {
			
			type = tableDef[i].getType();

			// map the SDE column type to the ColumnMetadata type
			switch (type) {
				case 1:
				case 2:
					cm = new ColumnMetadata(tableDef[i].getName(), 3); 
					cmArray[i] = cm;
					break;
				case 3:
				case 4:
					cm = new ColumnMetadata(tableDef[i].getName(), 2);
					cmArray[i] = cm;
					break;
				case 5:
					cm = new ColumnMetadata(tableDef[i].getName(), 5);
					cmArray[i] = cm;
					break;
				case 6:
					cm = new ColumnMetadata(tableDef[i].getName(), 7);
					cmArray[i] = cm;
					break;
				case 7:
					cm = new ColumnMetadata(tableDef[i].getName(), 6);
					cmArray[i] = cm;
					break;				
				case 8:
					cm = new ColumnMetadata(tableDef[i].getName(), 9);
					cmArray[i] = cm;
					break;
				case 11:
					cm = new ColumnMetadata(tableDef[i].getName(), 4);
					cmArray[i] = cm;
					break;
				case 12:
					cm = new ColumnMetadata(tableDef[i].getName(), 5);
					cmArray[i] = cm;
					break;
				case 14:
					cm = new ColumnMetadata(tableDef[i].getName(), 5);
					cmArray[i] = cm;
					break;					
				case 15:
					cm = new ColumnMetadata(tableDef[i].getName(), 5);
					cmArray[i] = cm;
					break;														
				default:
					System.out.println("Unknown Type");
					cm = new ColumnMetadata(tableDef[i].getName(), 5);
					cmArray[i] = cm;
					break;
			}
			
			if (columnnamesToLowercase) {
				cm.setName(cm.getName().toLowerCase());
			}
		}
		
		// Each name is looked up as is, then lowercased, then uppercased; for example, a rename
		// key "OWNER_NAME" is found by the third lookup for the lowercased name "owner_name".
		if (columnRenames != null) {
			for (int i = 0; i < cmArray.length; i++) {
				String newName = columnRenames.getProperty(cmArray[i].getName());
				if (newName == null) {
					newName = columnRenames.getProperty(cmArray[i].getName().toLowerCase());
				}
				if (newName == null) {
					newName = columnRenames.getProperty(cmArray[i].getName().toUpperCase());
				}
				if (newName != null) {
					cmArray[i].setName(newName);
				}
			}
		}
		rm = new RowMetadata("", cmArray);
	}
	
	public void close() throws Exception {
		try {
			// The query is closed only while the connection is still open. All fields are cleared
			// in finally even on error, so afterwards the iterator holds no connection, layer or
			// query.
			if (conn != null && !conn.isClosed() && spatialQuery != null) {
				spatialQuery.close();				
			}
			if (gb != null) {
				gb.close();
			}
		} catch (SeException e) {
			Exception newExp = SDEUtil.extractSDEError(e);
			throw newExp;
		} finally {
			layer = null;
			rm = null;
			conn = null;
			sqlConstruct = null;
			spatialQuery = null;
			tableDef = null;
			next = null;
			cols = null;
			filters = null;
			version = null;
			gb = null;
		}
	}

	public boolean hasNext() throws Exception {
		if (!isInitDone) {
			this.reset();
		}
		return next != null;
	}

	public Object next() throws Exception {

		long start = 0;
		try {
			if (!isInitDone) {
				this.reset();
			}
			
			// start is set only after initialisation, so a failure inside reset leaves it at 0 and
			// skips the read-row statistic in finally.
			start = System.currentTimeMillis();
			// Hands back the buffered row and refills the buffer with the next fetched row. When
			// fetch returns null the buffer stays null, so hasNext turns false once the last row
			// has been returned.
			Row returnRow = next;
			next = null;
			
			SeRow row = spatialQuery.fetch();
			if (row != null) { 
				
				Row newRow = rm.createRow();
				
				for (int i=0; i < rm.size(); i++) {
					int type = tableDef[i].getType();

					switch(type) {
					case 1:
						// Short values are widened to Integer; if the conversion fails, the column
						// is left unset.
						Short s = row.getShort(i);
						if (s != null) {
							try {
								Integer iger = new Integer(s.intValue());
								newRow.column(i).set(iger);
							} catch (Exception e) {
							}
						}
						break;
					case 2:
						newRow.column(i).set(row.getInteger(i));
						break;	
						
					case 3:
						newRow.column(i).set(row.getDouble(i));
						break;
						
					case 4:
						newRow.column(i).set(row.getDouble(i));
						break;
						
					case 5:
						newRow.column(i).set(row.getString(i));
						break;
						
					case 7:
						// The time is read only when the column indicator equals 2; otherwise the
						// column stays unset.
						int test = row.getIndicator(i);
						if(test == 2) {
							newRow.column(i).set(new Timestamp(row.getTime(i).getTimeInMillis()));
						}
						break;
						
					case 8:
						SeShape shape = row.getShape(i);
						Geometry g = gb.createGeometry(shape);
						newRow.column(i).set(g);
						break;
						
					case 11:
						newRow.column(i).set(row.getLong(i));
						break;
						
					// Codes without a case here, such as 6, 12, 14 and 15, are read as strings.
					default:
						newRow.column(i).set(row.getString(i));
						break;
					}
				}
				next = newRow;
			}
			return returnRow;
		} catch (SeException e) {
			Exception newExp = SDEUtil.extractSDEError(e);
			throw newExp;
		} finally {
			if (start > 0) {
				double elapsed = (System.currentTimeMillis() - start) / 1000d;
				GlobalRessources.getInstance().updateStat("stat.arcsde.readrow", elapsed);
			}
		}
	}

	/**
	 * Closes any earlier query and runs a new one, so calling reset again restarts reading from
	 * the first row.
	 */
	public void reset() throws Exception {
		long start = System.currentTimeMillis();
		try {
			if (rm == null) {
				createRowMetadata();
			}
			if (spatialQuery != null) {
				spatialQuery.close();
			}
			spatialQuery = new SeQuery(conn, cols, sqlConstruct);
			if (version != null) {
				spatialQuery.setState(version.getStateId(), new SeObjectId(-1L), 0);
			}
			spatialQuery.prepareQuery();
			if (filters != null) {
				spatialQuery.setSpatialConstraints((short) 3, false, filters);
			}
			spatialQuery.execute();
			// isInitDone must be true before next() is called here, or next() would call reset
			// again and recurse without end. The row this priming call returns is discarded,
			// because the call only fills the buffer.
			isInitDone = true;
			this.next(); // prepare the first row
		} catch (SeException e) {
			Exception newExp = SDEUtil.extractSDEError(e);			
			throw newExp;
		} finally {
			double elapsed = (System.currentTimeMillis() - start) / 1000d;
			GlobalRessources.getInstance().updateStat("stat.arcsde.execute", elapsed);
		}
	}

	/**
	 * Gives the spatial column's name as it appears in the row metadata. It is renamed when
	 * columnRenames holds the name as is or lowercased, and otherwise lowercased. For example,
	 * "SHAPE" with the rename "shape=geom" gives "geom".
	 */
	public String getGeoColumn() {
		if (layer == null) {
			return null;
		}
		String name = layer.getSpatialColumn();
		if (columnRenames != null && name != null) {
			if (columnRenames.containsKey(name)) {
				name = columnRenames.getProperty(name);
			} else if (columnRenames.containsKey(name.toLowerCase())) {
				name = columnRenames.getProperty(name.toLowerCase());
			} else if (columnnamesToLowercase) {
				name = name.toLowerCase();
			}
		} else if (name != null && columnnamesToLowercase) {
			name = name.toLowerCase();
		}
		return name;
	}
	
	public Properties getColumnRenames() {
		return columnRenames;
	}

	public void setColumnRenames(Properties columnRenames) {
		this.columnRenames = columnRenames;
	}

	/**
	 * Takes effect the next time reset builds the query.
	 */
	public void setFilter(String filter) {
		sqlConstruct.setWhere(filter);
	}
}
