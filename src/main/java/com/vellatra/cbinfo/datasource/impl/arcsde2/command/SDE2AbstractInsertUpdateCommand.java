/*
 * Base for commands that write column values into an ArcSDE row. setSeRowValues walks the
 * configured column mapping and checks each declared kind (string, number, geometry or timestamp)
 * against the SDE column's type code. It then evaluates the column against the input row and
 * stores the converted value. The code-to-name map only supplies text for mismatch errors, and
 * iteration is refused for these commands.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2.command;

import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Column;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Connection;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2Context;
import com.vellatra.cbinfo.datasource.impl.arcsde2.SDE2GeometryBuilders;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.pcollection.Row;
import com.esri.sde.sdk.client.SeCoordinateReference;
import com.esri.sde.sdk.client.SeException;
import com.esri.sde.sdk.client.SeRow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public abstract class SDE2AbstractInsertUpdateCommand extends SDE2AbstractCommand {
	
	
	// SDE column type codes mapped to readable names for error messages
    protected static final HashMap<Integer, String> sdetypemap = new HashMap<Integer, String>();
	static {
		sdetypemap.put(1, "INT16 (short)");
		sdetypemap.put(2, "INT32 (integer)");
		sdetypemap.put(11, "INT64 (long)");
		sdetypemap.put(3, "FLOAT32 (float)");
		sdetypemap.put(4, "FLOAT64 (double)");
		sdetypemap.put(6, "BLOB");
		sdetypemap.put(13, "CLOB");
		sdetypemap.put(7, "DATE (timestamp)");
		sdetypemap.put(15, "NCLOB");
		sdetypemap.put(14, "NSTRING");
		sdetypemap.put(9, "RASTER");
		sdetypemap.put(8, "SHAPE (geometry)");
		sdetypemap.put(5, "STRING");
		sdetypemap.put(12, "UUID");
		sdetypemap.put(10, "XML");		
	}
	/**
	 * Codes missing from the map, such as 99, yield "Unknown SDE type (code 99)" instead of null.
	 */
	protected static String getSdeTypeName(int sdetype) {
		String name = sdetypemap.get(new Integer(sdetype));
		if (name == null) {
			return "Unknown SDE type (code " + sdetype + ")";
		}
		return name;
	}
	
	/**
	 * Ordered column list whose index i is used as the SeRow column index, so its order must match
	 * the row's column definitions.
	 */
	private List<SDE2Column> sdeMapping = new ArrayList<SDE2Column>();
	
	protected SDE2AbstractInsertUpdateCommand(String name) {
		super(name);
	}

	public List<SDE2Column> getSdeMapping() {
		return sdeMapping;
	}
	
	public void setSdeMapping(List<SDE2Column> sdeMapping) {
		this.sdeMapping = sdeMapping;
	}
	
	/**
	 * Writing commands produce no rows, so asking for an iterator always throws.
	 */
	@Override
	public Iterator createIterator(SDE2Connection connection, SDE2Context context, Object input) throws Exception {
		throw new Exception("createIterator is not supported in command '" + this.getName() + "'");
	}

	/**
	 * Both lists use the same index, so mapping entry i fills SeRow column i. The first mismatch
	 * or unknown kind throws, and the columns before it are left already set. Kind names are
	 * compared case-insensitively.
	 */
	protected void setSeRowValues(List<SDE2Column> sdeMapping, SeRow seRow, SeCoordinateReference seSrs, Row inputParameters) throws ExprException, SeException, Exception {
		for (int i=0; i<sdeMapping.size(); i++) {
			SDE2Column column = sdeMapping.get(i);
			
			// a column without a type is treated as a string
			if (column.getType() == null || column.getType().equalsIgnoreCase("string")) {
				// Only STRING and NSTRING columns accept a string; any other SDE type aborts with
				// a message naming that type.
				if (seRow.getColumnDef(i).getType() == 5) { // STRING
					seRow.setString(i, column.evaluateString(inputParameters));
				}
				else if (seRow.getColumnDef(i).getType() == 14) { // NSTRING
					seRow.setNString(i, column.evaluateString(inputParameters));
				}
				else {
					throw new Exception("Cannot insert a \"string\" into an SDE " + SDE2AbstractInsertUpdateCommand.getSdeTypeName(seRow.getColumnDef(i).getType()) + " field");			
				}
			}
			else if (column.getType().equalsIgnoreCase("number")) {
				// The evaluated number is cast to the column's width. For example, 3.9 into an
				// INT32 column stores 3, and 70000 into an INT16 column wraps to 4464.
				switch (seRow.getColumnDef(i).getType()) {
				case 1: // INT16
					seRow.setShort(i, new Short((short)column.evaluateNumber(inputParameters)));
					break;
				case 2: // INT32
					seRow.setInteger(i, new Integer((int)column.evaluateNumber(inputParameters)));
					break;
				case 11: // INT64
					seRow.setLong(i, new Long((long)column.evaluateNumber(inputParameters)));
					break;
				case 3: // FLOAT32
					seRow.setFloat(i, (float) column.evaluateNumber(inputParameters));
					break;
				case 4: // FLOAT64
					seRow.setDouble(i, column.evaluateNumber(inputParameters));
					break;
				default:
					throw new Exception("Cannot insert a \"number\" into an SDE " + SDE2AbstractInsertUpdateCommand.getSdeTypeName(seRow.getColumnDef(i).getType()) + " field");			
					
				}
			}
			else if (column.getType().equalsIgnoreCase("geometry")) {
				if (seRow.getColumnDef(i).getType() != 8) { // SHAPE
					throw new Exception("Cannot insert a \"geometry\" into an SDE " + SDE2AbstractInsertUpdateCommand.getSdeTypeName(seRow.getColumnDef(i).getType()) + " field");			
				}
				// A geometry needs a coordinate reference to become an SDE shape, so the write
				// stops without one.
				if (seSrs == null) {
					throw new Exception("");
				}
				seRow.setShape(i, SDE2GeometryBuilders.constructShape(column.evaluateGeometry(inputParameters), seSrs));				
			}
			else if (column.getType().equalsIgnoreCase("timestamp")) {
				if (seRow.getColumnDef(i).getType() != 7) { // DATE
					throw new Exception("Cannot insert a \"timestamp\" into an SDE " + SDE2AbstractInsertUpdateCommand.getSdeTypeName(seRow.getColumnDef(i).getType()) + " field");			
				}
				// The evaluated timestamp is placed in a Calendar of the default time zone before
				// being set on the row.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(column.evaluateTimestamp(inputParameters));
				seRow.setTime(i, calendar);
			}
			else {
				throw new Exception("Invalid type of sdecolumn '" + column.getType() + "'");
			}
			
			
		}
	}
	
}
