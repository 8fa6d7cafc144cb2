package com.vellatra.cbinfo.datasource.impl.shapefile;

import com.vellatra.cbinfo.datasource.configuration.StandardMapserverDatasourceContext;
import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPWriteCommand;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.util.ShapeFileWriter;
import com.vellatra.cbinfo.util.ShapeUtil;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Geometry;

import org.w3c.dom.Node;

/**
 * The context of a shapefile datasource: the shapefile name (relative to the endpoint directory),
 * whether it is a temporary file, whether writes append, whether a QIX index is generated, and the
 * geometry type written (a ShapeFileWriter type, -1 when taken from the first row).
 */
public class ShapefileContext extends StandardMapserverDatasourceContext
{
	private String filename = null;
	private String originalFilename = null;
	private boolean temp = false;
	private boolean append = false;
	private boolean generateQIX = false;
	private int geometryType = -1;

	/**
	 * A context for the given shapefile, used for dynamic layers: writes append to the file once it
	 * exists, so a temporary layer made by create-and-write grows by write.
	 */
	public ShapefileContext(String filename) throws Exception
	{
		this.filename = filename;
		this.originalFilename = filename;
		this.append = true;
	}

	public ShapefileContext(Node xmlConfig, Endpoint endpoint, String filename, boolean temp,
			boolean append, boolean generateQIX, int geometryType) throws Exception
	{
		super(xmlConfig, endpoint);
		this.filename = filename;
		this.originalFilename = filename;
		this.temp = temp;
		this.append = append;
		this.generateQIX = generateQIX;
		this.geometryType = geometryType;
	}

	/**
	 * @return the ShapeFileWriter geometry type of a geometry type name (point, linestring, polygon
	 *         and their multi forms), or -1 for another name.
	 */
	public static int getGeometryTypeIdx(String geometryType)
	{
		String gt = geometryType.toLowerCase();
		if (gt.equals(SHPWriteCommand.POINT) || gt.equals(SHPWriteCommand.MULTIPOINT))
			return ShapeFileWriter.GEOMETRYTYPE_POINT;
		if (gt.equals(SHPWriteCommand.LINESTRING) || gt.equals(SHPWriteCommand.MULTILINESTRING))
			return ShapeFileWriter.GEOMETRYTYPE_LINE;
		if (gt.equals(SHPWriteCommand.POLYGON) || gt.equals(SHPWriteCommand.MULTIPOLYGON))
			return ShapeFileWriter.GEOMETRYTYPE_POLYGON;
		return -1;
	}

	/**
	 * Returns a copy of the row with the shape index and geometry columns added or set.
	 */
	public Row addExtraColumns(Row row, int shapeIndex, Geometry geometry)
	{
		Row r = row.copyAndAddColumn(new ColumnMetadata(getShapeindexColumn(), 3), Integer.valueOf(shapeIndex));
		return r.copyAndAddColumn(new ColumnMetadata(getGeometryColumn(), 9), geometry);
	}

	public String getShapeindexColumn()
	{
		return ShapeUtil.SHPIDX_COLUMN_NAME;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	/**
	 * @return the configured name, also after a temporary file name has been set.
	 */
	public String getOriginalFilename()
	{
		return originalFilename;
	}

	public boolean isTemp()
	{
		return temp;
	}

	public void setTemp(boolean temp)
	{
		this.temp = temp;
	}

	public boolean isAppend()
	{
		return append;
	}

	public boolean isGenerateQIX()
	{
		return generateQIX;
	}

	public int getGeometryTypeInt()
	{
		return geometryType;
	}
}
