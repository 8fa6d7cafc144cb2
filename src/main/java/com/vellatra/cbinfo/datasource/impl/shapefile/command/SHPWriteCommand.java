/*
 * Writes a PCollection of rows to a shapefile and returns a one-row summary of what was written.
 * execute first turns the input into a RowList, either by running each row through the context's
 * RowMapper via mapRows or by taking the list or single row directly. It then splits multi
 * geometries and linear rings into single-geometry rows. Next it picks the target filename, either
 * a fresh temp name or the context's name, and decides the shape type from the context or from the
 * first row's WKT. It appends the rows and a DBF attribute table through ShapeFileWriter and
 * optionally runs an external index tool, and the elapsed time of every call, failed ones
 * included, goes to the global statistics.
 */
package com.vellatra.cbinfo.datasource.impl.shapefile.command;

import com.vellatra.cbinfo.datasource.impl.shapefile.SHPConnection;
import com.vellatra.cbinfo.datasource.impl.shapefile.ShapefileContext;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.ProcessRunner;
import com.vellatra.cbinfo.util.ShapeFileWriter;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiPolygon;

import java.io.File;
import java.io.IOException;

public class SHPWriteCommand extends SHPCommand
{
	/**
	 * Lowercase WKT prefixes that getGeometryType compares against the start of the first row's
	 * geometry text.
	 */
	public static final String MULTIPOLYGON   = "multipolygon";
	public static final String POLYGON        = "polygon";
	public static final String LINESTRING     = "linestring";
	public static final String MULTILINESTRING= "multilinestring";
	public static final String POINT          = "point";
	public static final String MULTIPOINT     = "multipoint";
	
	/**
	 * Name of the summary row built by createOutputRow, followed by the names of its three
	 * columns.
	 */
	public static final String SHAPEFILE   = "shapefile";
	public static final String FILENAME   = "filename";
	public static final String GEOMETRYTYPE 	 = "geometrytype";
	public static final String BOUNDINGBOX = "boundingbox";
	

	public SHPWriteCommand() throws Exception
	{
		super("write");
	}
	
	public SHPWriteCommand(String commandName) throws Exception
	{
		super(commandName);
	}
	
	// ----------------------------------------------------------------------
	// | Execute
	// ----------------------------------------------------------------------
	public Object execute(SHPConnection connection, ShapefileContext context, PCollection input) throws Exception
	{
		// The finally block turns the elapsed milliseconds into seconds, e.g. 2500 ms becomes 2.5,
		// and records them even when an exception escapes.
		long start = System.currentTimeMillis();
		try
		{
			//----------------------------------------
			//| Map rows
			//----------------------------------------
			RowList rl = transform(context, input);
			// A null list means there was no input, or input that was neither a row nor a row list
			// while no mapper was set; nothing is written then.
			if (rl == null)
				return null;
			
			//----------------------------------------
			//| Write rows to shape file
			//----------------------------------------
			String filename  = getFilename(connection, context);
			// Runs after transform, so the type is read from the first row once multi geometries
			// have already been split.
			int geometryType = getGeometryType(context, rl);
			ShapeFileWriter writer = append2Shapefile(context, rl, filename, geometryType);
			
			//----------------------------------------
			//| Create QIX file
			//----------------------------------------
			if (context.isGenerateQIX())
			{
				CBInfoParam p = GlobalRessources.getInstance().getCBInfoParam();
				// The tool command comes from the local configuration, and the filename as
				// getFilename returned it is appended after a single space.
				String cmd = p.getLocalStringValue("cbinfo.shptree.exe");
				cmd = cmd + " " + filename;
			    ProcessRunner pr = new ProcessRunner();
			    int rc = pr.run(cmd, null);
				// A nonzero exit code fails the whole call even though the shapefile has already
				// been appended to, and the tool's stderr is put into the message.
				if (rc != 0)
					throw new Exception("Error creating QIX file for '" + filename + "'. Exit code " + rc + ". Error message:" + pr.getStdErrAsString());
			}
			
			Row r = createOutputRow(filename, geometryType, writer);
			return r;
		}
		finally
		{
			double elapsed = (System.currentTimeMillis() - start) / 1000d;
			GlobalRessources.getInstance().updateStat("stat.shape.execute", elapsed);
		}
	}

	// ----------------------------------------------------------------------
	// | Create output row
	// ----------------------------------------------------------------------
	protected Row createOutputRow(String filename, int geometryType, ShapeFileWriter writer)
	{
		// The second argument of each ColumnMetadata is a column type index.
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata(FILENAME, 5));
		rm.add(new ColumnMetadata(GEOMETRYTYPE, 3));
		rm.add(new ColumnMetadata(BOUNDINGBOX, 5));
		
		Row r = rm.createRow(SHAPEFILE);
		r.column(FILENAME).set(filename);
		r.column(GEOMETRYTYPE).set(geometryType);
		double[] bbox = writer.getBoundingBox();
		// The four bounding box values from the writer are joined with '+', so {1.0, 2.0, 3.0,
		// 4.0} becomes "1.0+2.0+3.0+4.0".
		r.column(BOUNDINGBOX).set("" + bbox[0] + "+" + bbox[1] + "+" + bbox[2] + "+" + bbox[3]);
		
		return r;
	}
	
	// ----------------------------------------------------------------------
	// | Append to shapefile
	// ----------------------------------------------------------------------
	protected ShapeFileWriter append2Shapefile(ShapefileContext context, RowList rl, String filename, int geometryType) throws Exception
	{
		// A new writer is made per call, and it is returned only so createOutputRow can read its
		// bounding box.
		ShapeFileWriter writer = new ShapeFileWriter();
		RowMetadata dbfRowMeta = createDbfRowMetadata(context, rl);
		writer.appendShapeFile(geometryType, filename, dbfRowMeta, rl, 3, context.getGeometryColumn());
		return writer;
	}
	
	// ----------------------------------------------------------------------
	// | Create DBF metadata
	// ----------------------------------------------------------------------
	private RowMetadata createDbfRowMetadata(ShapefileContext context, RowList rl) throws Exception
	{
		RowMetadata dbfRowMeta;
		// With a mapper, the DBF columns come from the mapper's datasource-side metadata instead
		// of the row list's own columns.
		if (context.getRowMapper() != null)
			dbfRowMeta = context.getRowMapper().getMapperRowMetadata("datasource-metadata");
		else
		{
			// Remove geometry column
			ColumnMetadata[] cm = rl.getMetadata().getColumnMetadata();
			dbfRowMeta = new RowMetadata(0);
			for (int i = 0;i < cm.length;i++)
			{
				// Every column whose type index is 9 is left out of the DBF attributes, and all
				// other columns keep their order.
				if (cm[i].getType().getIndex() != 9)
					dbfRowMeta.add(cm[i]);
			}
		}
		return dbfRowMeta;
	}
	
	// ----------------------------------------------------------------------
	// | Create filename
	// ----------------------------------------------------------------------
	protected String getFilename(SHPConnection connection, ShapefileContext context) throws IOException
	{
		String filename = null;
		// In temp mode, a name that already points at an existing .shp is reused when appending.
		// Otherwise a new unique name is made and stored back in the context, so a later append
		// call with the same context finds it.
		if (context.isTemp() == true)
		{
			File file = null;
			if (context.getFilename() != null)
				filename = connection.getFullPath(context.getFilename());
			
			if (context.isAppend() && filename != null && new File(filename + ".shp").exists() == true)
				filename = connection.getFullPath(context.getFilename());
			else
			{
				// Create temp filename
				this.createDir(connection.getDirectory());
				// createTempFile throws unless the prefix has at least three characters. The empty
				// suffix yields a name without extension, matching the test above that adds ".shp"
				// itself.
				file = File.createTempFile(context.getOriginalFilename(), "", new File(connection.getDirectory()));
				// Only the unique name is wanted, so the empty file that createTempFile made is
				// removed right away.
				file.delete();
				filename = file.getAbsolutePath(); 
				context.setFilename(filename);
			}
		}
		else
			filename = connection.getFullPath(context.getFilename());
		return filename;
	}
	
	// ----------------------------------------------------------------------
	// | Transform List
	// ----------------------------------------------------------------------
	protected RowList transform(ShapefileContext context, PCollection input) throws Exception
	{
		RowList rl             = null;
		
		if (input == null)
			return null;
		
		// A mapper, when set, takes priority and also accepts PComposite input. Without one, only
		// a RowList or a single Row is accepted, and a single row is wrapped in a one-element list
		// built from its own metadata.
		if (context.getRowMapper() != null)
			rl = mapRows(input, null, context.getRowMapper());
		else
		{
			if (input.isRowList() == true)
				rl = (RowList)input;
			else if (input.isRow() == true)
			{
				rl = input.toRow().getMetadata().createRowList();
				rl.add(input.toRow());
			}
		}
		
		// Split multi geometries into single geometries
		rl = transformFromMultiGeometry(rl, context.getGeometryColumn());
		
		return rl;
	}
	
	// ----------------------------------------------------------------------
	// | Get Geometry type
	// ----------------------------------------------------------------------
	protected int getGeometryType(ShapefileContext context, RowList rl)
	{
		int geometryType = context.getGeometryTypeInt();
		
		// An explicit type in the context wins, and an empty list also returns the context value
		// unchanged, which may be negative.
		if (geometryType >= 0 || rl.size() <= 0)
			return geometryType;

		// Geometry type is not set. Check first geometry
		Row r = rl.row(0);
		String wkt = r.column(context.getGeometryColumn()).toString();
		// Matching is on the lowercased prefix. For example, "MultiPolygon (((...)))" becomes
		// "multipolygon (((...", does not start with "polygon", and reaches 5 in the last branch.
		// If no prefix matches, the context's negative value is returned.
		wkt = wkt.trim().toLowerCase();

		// Set geometry type (1 = point, 3 = polyline, 5 = polygon)
		if (wkt.indexOf(SHPWriteCommand.POINT) == 0)
			geometryType = 1;
		else if (wkt.indexOf(SHPWriteCommand.MULTIPOINT) == 0)
			geometryType = 1;
		else if (wkt.indexOf(SHPWriteCommand.LINESTRING) == 0)
			geometryType = 3;
		else if (wkt.indexOf(SHPWriteCommand.MULTILINESTRING) == 0)
			geometryType = 3;
		else if (wkt.indexOf(SHPWriteCommand.POLYGON) == 0)
			geometryType = 5;
		else if (wkt.indexOf(SHPWriteCommand.MULTIPOLYGON) == 0)
			geometryType = 5;
		
		return geometryType;
	}


	// ----------------------------------------------------------------------
	// | Map Rows
	// ----------------------------------------------------------------------
	protected RowList mapRows(PCollection input, RowList prevOutput, RowMapper rowMapper) throws Exception
	{
		// Recursively flattens composites and row lists into one output list, skipping null
		// entries and carrying the list being filled through prevOutput. A missing mapper or input
		// returns prevOutput unchanged, and if nothing is mapped the result is null.
		if (rowMapper == null || input == null)
			return prevOutput;
		
		if (input.isPComposite() == true)
		{
			PComposite pcomp = input.toPComposite();
			for (int i = 0;i < pcomp.size();i++)
			{
				if (pcomp.get(i) != null)
					prevOutput = mapRows(pcomp.get(i), prevOutput, rowMapper);
			}
		}
		else
		{
			if (input.isRowList() == true)
			{
				RowList rl = input.toRowList();
				for (int i = 0;i < rl.size();i++)
				{
					if (rl.row(i) != null)
						prevOutput = mapRows(rl.row(i), prevOutput, rowMapper);
				}
			}
			else if (input.isRow() == true)
			{
				// Each single row is mapped in the "to-datasource" direction, and the output list
				// takes its metadata from the first mapped row, so later rows join a list shaped
				// by that first one.
				Row r = rowMapper.getMappedRow(input.toRow(), null, "to-datasource");
				if (prevOutput == null)
					prevOutput = r.getMetadata().createRowList();
				prevOutput.add(r);
			}
		}
		return prevOutput;
	}

	// ----------------------------------------------------------------------
	// | MultiPolygon to Polygon
	// | MultiLinestring to Linestring
	// | MultiPoint to Point
	// ----------------------------------------------------------------------
	public static RowList transformFromMultiGeometry(RowList rl, String geometryColumn)
	{
		// Splits each multi geometry into one row per part and copies all other column values into
		// each part's row, e.g. a row holding a MultiPolygon of three polygons becomes three rows.
		// Linear rings become plain line strings over the same coordinates.
		if (rl == null || rl.size() == 0)
			return rl;
		Row row = rl.row(0);
		Geometry g = row.column(geometryColumn).toGeometry();
		
		// No change unless a row holds a multi geometry or a linearring, rewritten below.
		if (g != null && hasGeometryToSplit(rl, geometryColumn) == false)
			return rl;
			
		// Rebuild with single geometries
		int              geoColIdx = rl.getMetadata().columnIndex(geometryColumn);
		RowList result              = rl.getMetadata().createRowList();
		for (int i = 0;i < rl.size();i++)
		{
			Row r = rl.row(i);
			g = r.column(geoColIdx).toGeometry();
			// Single points, lines and polygons are copied unchanged, and the type name test
			// ignores case.
			if (g != null && 
					(g.getGeometryType().equalsIgnoreCase("POINT") ||
					 g.getGeometryType().equalsIgnoreCase("LINESTRING") ||
					 g.getGeometryType().equalsIgnoreCase("POLYGON")))
				result.add(r.copy().toRow());
			else if (g instanceof LinearRing)
			{
				Row r2 = r.copy().toRow();
				result.add(r2);
				r2.column(geometryColumn).set(new LineString(((LinearRing)g).getCoordinateSequence(), new GeometryFactory()));
			}
			else if (g instanceof MultiPolygon)
			{
				MultiPolygon mp = (MultiPolygon)g;
				for (int h = 0;mp != null && h < mp.getNumGeometries();h++)
				{
					Geometry single = mp.getGeometryN(h);
					Row r2 = r.copy().toRow();
					r2.column(geoColIdx).set(single);
					result.add(r2);
				}
			}
			else
			{
				// MultiPoint and MultiLineString reach this branch as GeometryCollection subtypes,
				// and ring parts are converted the same way as single rings.
				GeometryCollection gcol = (GeometryCollection)g;
				for (int h = 0;gcol != null && h < gcol.getNumGeometries();h++)
				{
					Geometry single = gcol.getGeometryN(h);
					
					// Check for linearring
					if (single instanceof LinearRing)
						single = new LineString(((LinearRing)single).getCoordinateSequence(), new GeometryFactory());
					
					Row r2 = r.copy().toRow();
					r2.column(geoColIdx).set(single);
					result.add(r2);
				}
			}
		}
		return result;
	}
	
	// ----------------------------------------------------------------------
	// | Check rows for multi geometries or linear rings
	// ----------------------------------------------------------------------
	private static boolean hasGeometryToSplit(RowList rl, String geometryColumn)
	{
		// Stops at the first row holding a linear ring or a multi point, line or polygon; null
		// geometries do not count.
		for (int i = 0;i < rl.size();i++)
		{
			Geometry g = rl.row(i).column(geometryColumn).toGeometry();
			if (g instanceof LinearRing ||
				(g != null &&
				 (g.getGeometryType().equalsIgnoreCase("MULTIPOINT") ||
				  g.getGeometryType().equalsIgnoreCase("MULTILINESTRING") ||
				  g.getGeometryType().equalsIgnoreCase("MULTIPOLYGON"))))
				return true;
		}
		return false;
	}
	
	// ----------------------------------------------------------------------
	// | Create directory
	// ----------------------------------------------------------------------
	private void createDir(String dir)
	{
		File dir1 = new File(dir);
		// Errors from creating the directories are ignored here, so a directory that is still
		// missing surfaces later as an IOException from createTempFile.
		if (dir1.exists() == false)
		{
			try
			{
				dir1.mkdirs();
			}
			catch (Exception e)
			{
			}
		}
	}	
}
