package com.vellatra.cbinfo.datasource.impl.shapefile;

import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPCreateAndWriteCommand;
import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPDropCommand;
import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPExtractCommand;
import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPGetShapefilePathCommand;
import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPMapserverConStrCommand;
import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPReadCommand;
import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPReadPkCommand;
import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPReadSpatialCommand;
import com.vellatra.cbinfo.datasource.impl.shapefile.command.SHPWriteCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import org.w3c.dom.Node;

/**
 * Builds shapefile endpoints, contexts and commands from XML configuration.
 */
public class SHPFactory implements XmlFactory
{
	
	/**
	 * Constructor
	 */
	public SHPFactory()
	{
		// empty constructor
	}

	
	/**
	 * Lifecycle method - no need for implementation
	 */
	public void remove() throws Exception
	{
	}

	
	/**
	 * Create a shapefile context.
     * @param 	xmlConfig
     * 			the node
     * @param 	endpoint 
     * 			the endpoint
     * @return the shapefile context
	 * @throws Exception
	 */
	@Override
	public Object createContext(Node xmlConfig,
			Endpoint endpoint) throws Exception
	{
		// Read configuration and use it to create shapefile context
		ShapefileContext shapefile = createShapefile(xmlConfig, endpoint);
		return (Object)shapefile;
	}
	
	/**
	 * Create shapefile commands
	 * @param 	xmlConfig
	 * 			the node
	 * @param 	context 
	 * 			the context
     * @return an array of the shapefile commands
	 * @throws Exception
	 */
	@Override
	public Command[] createCommands(Node xmlConfig,
			Object context) throws Exception
	{
		// Create necessary shapefile commands
        return createCommands();
	}

	
	/**
	 * create the commands
	 * 
	 * @return the commands
	 */
	public Command[] createCommands() throws Exception
	{
        // Create necessary shapefile commands
		SHPReadCommand read = new SHPReadCommand();
		SHPReadPkCommand readPk = new SHPReadPkCommand();
        SHPReadSpatialCommand readSpatial = new SHPReadSpatialCommand();
        SHPWriteCommand write = new SHPWriteCommand();
        SHPCreateAndWriteCommand createAndWrite = new SHPCreateAndWriteCommand();
        SHPDropCommand drop = new SHPDropCommand();
        SHPExtractCommand extract = new SHPExtractCommand();
        SHPMapserverConStrCommand mapservConStr = new SHPMapserverConStrCommand();
        SHPGetShapefilePathCommand getShapefile = new SHPGetShapefilePathCommand();
        // New command instances are made on every call. The XML and context passed to
        // createCommands are not used.
        Command[] c = {read, readPk, readSpatial, write, createAndWrite, drop, extract, mapservConStr, getShapefile
		};
        return c;
	}

	
	/**
	 * create a shapefile endpoint
	 * 
	 * @param xmlConfig the node
	 * 
	 * @return the endpoint
	 */
	public Endpoint createEndpoint(Node xmlConfig) throws Exception
	{
		// Getting info from XML
		Node n = XMLTools2.getNode(xmlConfig, "dir");
		String name = XMLTools2.getAttribute(xmlConfig, "name");
		if (n == null)
			throw new Exception("<dir> element missing in shapefile endpoint");

		String dir = XMLTools2.getNodeValue(n);
		// A whitespace-only value passes this check and is caught after trimming.
		if (dir == null)
		{
			throw new Exception("<dir> element is empty in shapefile endpoint");
    }
		
		// Remove CR + LF
		dir = StringUtil.replaceAllIgnoreCase(dir, "\n", " ");
		// Line breaks become spaces before trimming, so a dir split over lines such as "\n
		// /data/shp\n" becomes "/data/shp".
		dir = StringUtil.replaceAllIgnoreCase(dir, "\r", " ");
		dir = dir.trim();
		
		if (dir.equals(""))
		{
			throw new Exception("<dir> element is empty in shapefile endpoint");
		}
		
		SHPEndpoint endpoint = new SHPEndpoint(dir);
		// Called only after the directory has been validated.
		endpoint.set(xmlConfig);

		return endpoint;
}
	
	
	/**
	 * create a shapefile context
	 * 
	 * @param xmlConfig the node
	 * @param endpoint the endpoint
	 * 
	 * @return a ShapefileContext
	 */
	private ShapefileContext createShapefile(Node xmlConfig,
											final Endpoint endpoint) throws Exception
	{
		// Getting info from XML
        Node shapefileNode = XMLTools2.getNode(xmlConfig, "shapefile");
		String shapefile = XMLTools2.getNodeValue(shapefileNode);
        String isTemp = XMLTools2.getAttribute(shapefileNode, "istemp");
        String append = XMLTools2.getAttribute(shapefileNode, "append");
        String generateQIX = XMLTools2.getAttribute(shapefileNode, "generateqix");

		String geometryType = XMLTools2.getNodeValue(xmlConfig, "geometrytype");
		
		// The shapefile name is required. Whitespace alone counts as missing.
		if (shapefile == null ||
			shapefile.trim().equals(""))
		{
			throw new Exception("Name of shapefile missing");
		}
		// Missing or empty istemp, append and generateqix attributes all default to false.
		if (isTemp == null ||
				isTemp.equals(""))
		{
			isTemp = "false";
		}
        if (append == null ||
        		append.equals(""))
        {
        	append = "false";
        }
        if (generateQIX == null ||
        		generateQIX.equals(""))
        {
        	generateQIX = "false";
        }
        
        // -1 is passed when there is no geometrytype element. The value is trimmed before lookup.
        int geoType = -1;
        if (geometryType != null)
        {
        	geoType = ShapefileContext.getGeometryTypeIdx(geometryType.trim());
        }
		// Create shapefile
        ShapefileContext shp = new ShapefileContext(xmlConfig,
        			endpoint,
        			shapefile, 
        			StringUtil.isTrue(isTemp),
        			StringUtil.isTrue(append),
        			StringUtil.isTrue(generateQIX),
        			geoType);
        
        return shp;
	}
}
