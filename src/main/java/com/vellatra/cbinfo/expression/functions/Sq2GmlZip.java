/*
 * Packs the rows of a saved query result into a zip archive of GML files for download.
 * evaluateString looks up two saved collections in the session: a composite of hits for each
 * target, and a status list with one row per target. It writes status.xml into a new work
 * directory under the configured temp dir. For each target that has rows it then writes an .xsd
 * schema (writeXSD, with the geometry type taken from getGmlType) and a matching .gml feature file
 * (writeGML). Finally it zips that directory into the destination directory and returns only the
 * zip file name.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.util.MakeZip;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.IdFactory;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.xml.XmlBuilder;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.gml2.GMLWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

public class Sq2GmlZip extends AbstractFunction
{
	/**
	 * Used in every error message; inside the target loop a local variable of the same name
	 * shadows it, but the catch block still reads this field.
	 */
	private String name = "Sq2GmlZip";
	
	/**
	 * Only the first four arguments are read; any extra ones are ignored.
	 */
	private static final  int PARM_COUNT = 4;
	
	public String getReturnType()
	{
		return "java.lang.String";
	}
	
	public String getName()
	{
		return this.name; 
	}
	
	/**
	 * The arguments are resultSavename, statusSavename, destDir and sessionid, each cast to
	 * String; any failure below, including a ClassCastException, surfaces as an ExprException with
	 * code 3.
	 */
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException
	{
		if (parm.length < PARM_COUNT)
		{
			throw new ExprException	("Error in function '" + name + "'. " +
										"Wrong number of arguments. " +
										"Usage: resultSavename, statusSavename, destdir, sessionid");
		}
		else
		{
			try
			{
				String resultSavename 	= (String)parm[0]; 
				String statusSavename 	= (String)parm[1];
				String destDir		 	= (String)parm[2];
				String sessionid		= (String)parm[3];
				if (resultSavename == null || resultSavename.equalsIgnoreCase(""))
				{
					throw new Exception("Savename parameter can't be null or blank");
				}
				if (statusSavename == null || statusSavename.equalsIgnoreCase(""))
				{
					throw new Exception("Status savename parameter can't be null or blank");
				}
				
				CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
				CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(sessionid);
				
				// Results
				PCollection rPcol = ses.getPCollection(resultSavename);
				if (rPcol == null)
				{
					throw new Exception("Savename '" + resultSavename + "' parameter does not exist for session " + sessionid);
				}
				
				// The result collection must be a composite holding a "targethits" composite,
				// whose entries are indexed by target position and looked up from the status rows
				// below.
				PComposite targethits = rPcol.toPComposite().get("targethits").toPComposite();
				
				// Status
				PCollection sPcol  = null;
				RowList queryStatus = null;
				sPcol = ses.getPCollection(statusSavename);
				if (sPcol == null)
				{
					throw new Exception("Status savename '" + statusSavename + "' parameter does not exist for session " + sessionid);
				}
				// Each status row is read for rowcount, targetname and targetnumber, and the whole
				// list is also serialized to status.xml.
				queryStatus = sPcol.toRowList();
				
				File dir = new File(destDir);
				if (!dir.exists())
				{
					dir.mkdir();
					dir.deleteOnExit();
				}
				
				// Strip the surrounding characters of the generated id
				String uniqueId = IdFactory.getInstance().getId().toString();
				// Drops the first character and the last two of the id text, so the id text must
				// be at least three characters long or substring throws.
				uniqueId 		= uniqueId.substring(1,uniqueId.length()-2);
				
				// The same trimmed id names both the zip file and the work directory created under
				// the temp dir.
				String filename 	= "gml-" + uniqueId + ".zip";
				String zipFileName = destDir + File.separator + filename;
				zipFileName = FileNames.replaceWrongSeparators(zipFileName); 

				File tmpDir = new File(param.getLocalStringValue("cbinfo.temp.dir"));
				String 	 gmlTmpDir 		= tmpDir + File.separator + "gml-" + uniqueId;
				File workDir = new File(gmlTmpDir);
				workDir.mkdir();
				workDir.deleteOnExit();
				
				// status.xml is written before any target files, so it is in the archive even when
				// no target has rows.
				writeStatus(workDir, queryStatus);

				for (int i = 0; i < queryStatus.size(); i++)
				{
					Row targetStatus = queryStatus.row(i);
					if (targetStatus != null)
					{
						// rowcount is read as a double and truncated; targets with zero rows
						// produce no .xsd or .gml file.
						int rowCount = (int)targetStatus.column("rowcount").toDouble();
						if (rowCount > 0)
						{
							String name = targetStatus.column("targetname").toString();
							// Spaces become underscores because the name is used for file names,
							// XML element names and the fid prefix; for example "Road Net" gives
							// Road_Net.xsd and Road_Net.gml.
							name = StringUtil.replaceAllIgnoreCase(name, " ", "_");
							
							// targetnumber is 1-based: a status row with targetnumber 3 reads
							// targethits entry 2, and a number larger than the composite's size
							// skips that target.
							int pos = (int)targetStatus.column("targetnumber").toDouble() - 1;
							if (pos < targethits.size())
							{
								PCollection pcol = targethits.get(pos);
								if (pcol != null)
								{
									RowList target = pcol.toRowList();
									// The schema is written first; the GML file refers to it by
									// name through xsi:schemaLocation.
									writeXSD(workDir, name, target);
									writeGML(workDir, name, target);
								}
							}
						}
					}
				}

				// Compresses the whole work directory, status.xml included, into the archive under
				// destDir.
				MakeZip.zip(workDir.getAbsolutePath(), zipFileName, true);
				
				// Only the bare name, gml- plus the id plus .zip, is returned; callers combine it
				// with destDir themselves.
				return filename;
			}
			catch (Exception e)
			{
				// Wraps any failure with code 3 and the original stack trace; the message embeds
				// the exception's toString.
				ExprException e2 = new ExprException(3, "Error in function '" + name + "'. " + e);
				e2.setStackTrace(e.getStackTrace());
				throw e2;
			}
		}
	}
	
    /**
     * Builds an XML Schema for one target in the OGR namespace: a FeatureCollection type, then one
     * feature element named after the target, whose type extends gml:AbstractFeatureType.
     */
    private void writeXSD(File workDir, String targetName, RowList rl) throws Exception 
    {
        File xsdFile = new File(workDir.getAbsolutePath(), targetName + ".xsd");
        xsdFile.createNewFile();
        xsdFile.deleteOnExit();
        Charset charset = Charset.forName("UTF-8");
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter writer = null;
        try
        {
            String type = targetName + "_Type";
            String typeWithNs = "ogr:" + type;
            String start =  
            	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            	"<xs:schema targetNamespace=\"http://ogr.maptools.org/\" " +
            	"xmlns:ogr=\"http://ogr.maptools.org/\" " +
            	"xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" " +
            	"xmlns:gml=\"http://www.opengis.net/gml\" " +
            	"elementFormDefault=\"qualified\" version=\"1.0\">\n" +
            	"<xs:import namespace=\"http://www.opengis.net/gml\" " +
            	"schemaLocation=\"http://schemas.opengis.net/gml/2.1.2/feature.xsd\"/>\n" +
            	"<xs:element name=\"FeatureCollection\" " +
            	"type=\"ogr:FeatureCollectionType\" substitutionGroup=\"gml:_FeatureCollection\"/>\n" +
            	"<xs:complexType name=\"FeatureCollectionType\">\n" +
            	"<xs:complexContent>\n" +
            	"<xs:extension base=\"gml:AbstractFeatureCollectionType\">\n" +
            	"<xs:attribute name=\"lockId\" type=\"xs:string\" use=\"optional\"/>\n" +
            	"<xs:attribute name=\"scope\" type=\"xs:string\" use=\"optional\"/>\n" +
            	"</xs:extension>\n" +
            	"</xs:complexContent>\n" +
            	"</xs:complexType>\n";

            // Closes the sequence, extension, complexContent and complexType opened for the
            // feature type below, then the schema element.
            String end = "</xs:sequence>\n</xs:extension>\n</xs:complexContent>\n</xs:complexType>\n</xs:schema>";
            
            fos = new FileOutputStream(xsdFile);
            osw = new OutputStreamWriter(fos, charset);
            writer = new BufferedWriter(osw);
            
            writer.write(start);
            writer.write("<xs:element name=\"" + targetName + "\" type=\"" + typeWithNs + "\" substitutionGroup=\"gml:_Feature\"/>\n");
            writer.write("<xs:complexType name=\"" + type + "\">\n");
            writer.write("<xs:complexContent>\n");
            writer.write("<xs:extension base=\"gml:AbstractFeatureType\">\n");
            writer.write("<xs:sequence>\n");
            // The geometry property's type comes from the first row that has a geometry. A Polygon
            // gives PolygonType, written as gml:PolygonType; with no geometry in any row it falls
            // back to gml:GeometryPropertyType.
            String gmlType = getGmlType(rl);
            writer.write("<xs:element name=\"geometryProperty\" type=\"gml:" + (gmlType != null ? gmlType : "GeometryPropertyType") + "\" nillable=\"true\" minOccurs=\"0\" maxOccurs=\"1\"/>\n");
            
            RowMetadata rm = rl.getMetadata();
            // Every column except shape_wkt is declared as an optional, nillable string of at most
            // 256 characters, whatever its actual data type.
            for (int i = 0; rm != null && i < rm.size(); i++)
            {
            	ColumnMetadata cm = rm.column(i);
            	if (!cm.getName().equalsIgnoreCase("shape_wkt"))
            	{
                	writer.write("<xs:element name=\"" + cm.getName() + "\" nillable=\"true\" minOccurs=\"0\" maxOccurs=\"1\">\n");
                    writer.write("<xs:simpleType>\n");
                    writer.write("<xs:restriction base=\"xs:string\">\n");
                    writer.write("<xs:maxLength value=\"256\"/>\n");
                    writer.write("</xs:restriction>\n");
                    writer.write("</xs:simpleType>\n");
                    writer.write("</xs:element>\n");
                }
            }
            
            writer.write(end);
        }
        finally
        {
            // The buffered writer is closed first so its text is flushed before the underlying
            // streams close.
            if (writer != null)
            {
                writer.close();
            }
            if (osw != null)
            {
                osw.close();
            }
            if (fos != null)
            {
                fos.close();
            }
        }
    }
    
    /**
     * Writes one ogr:FeatureCollection document for a target, pointing at the sibling .xsd file.
     * Each row becomes a gml:featureMember: its geometry goes into ogr:geometryProperty and its
     * other columns become ogr: elements in row order.
     */
    private void writeGML(File workDir, String targetName, RowList rl) throws Exception 
    {
        String xsdName = targetName + ".xsd";
        String gmlName = targetName + ".gml";
        String type = targetName + "_Type";
        String typeWithNs =  "ogr:" + type;
        String element = "ogr:" + targetName;
        File gmlFile = new File(workDir.getAbsolutePath(), gmlName);
        gmlFile.createNewFile();
        gmlFile.deleteOnExit();
        Charset charset = Charset.forName("UTF-8");
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter writer = null;
        try
        {
            String start = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
            				"<ogr:FeatureCollection xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            				" xsi:schemaLocation=\"http://ogr.maptools.org/ " + xsdName + "\" " +
            				"xmlns:ogr=\"http://ogr.maptools.org/\" " +
            				"xmlns:gml=\"http://www.opengis.net/gml\">\n";
            String end = "</ogr:FeatureCollection>";
            fos = new FileOutputStream(gmlFile);
            osw = new OutputStreamWriter(fos, charset);
            writer = new BufferedWriter(osw);
            
            writer.write(start);

            rl.getMetadata();
            for (int i = 0; rl != null && i < rl.size(); i++)
            {
            	Row r = rl.row(i);
            	writer.write("<gml:featureMember>\n");
            	// The fid combines the target name and the zero-based row index, e.g. Road_Net.0,
            	// Road_Net.1.
            	writer.write("<" + element + " fid=\"" + targetName + "." + i + "\">\n");
            	writer.write("<ogr:geometryProperty>\n");
            	// A row without a shape_wkt column, or with a null geometry, gets an empty
            	// ogr:geometryProperty element.
            	if (r.columnExists("shape_wkt"))
            	{
                    Geometry g = r.column("shape_wkt").toGeometry();
                    // JTS GMLWriter emits GML 2 markup using the gml prefix declared on the
                    // collection root.
                    GMLWriter gw = new GMLWriter ();
                    gw.setPrefix("gml");
                    StringWriter sw = new StringWriter ();
                    if (g != null)
                    {
                        gw.write(g, sw);
                    }
                    String res = sw.getBuffer().toString();
                    writer.write(res);
            	}
            	writer.write("</ogr:geometryProperty>\n");
                for (int h = 0; h < r.size(); h++)
                {
                	Column col = r.column(h);
                	if (!col.getName().equalsIgnoreCase("shape_wkt"))
                	{
                    	writer.write("<ogr:" + col.getName() + ">");
                    	// A null value gives an empty element such as <ogr:name></ogr:name>; any
                    	// other value is escaped as element text.
                    	if (!col.isNull())
                    	{
                    		writer.write(escapeXml(col.toString()));
                    	}
                    	writer.write("</ogr:" + col.getName() + ">\n");
                	}
                }
                writer.write("</" + element + ">\n");
                writer.write("</gml:featureMember>\n");
            }
            
            writer.write(end);
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
            if (osw != null)
            {
                osw.close();
            }
            if (fos != null)
            {
                fos.close();
            }
        }
    }
    
    /**
     * Serializes the status list with XmlBuilder into status.xml, leaving out row metadata and
     * data types.
     */
    private void writeStatus(File workDir, RowList rl) throws Exception 
    {
		File statusFile = new File(workDir.getAbsolutePath(), "status.xml");
		statusFile.createNewFile();
		statusFile.deleteOnExit();

		XmlBuilder builder = new XmlBuilder();
		builder.setHeader(true, false, null);
		builder.setSuppressRowMetadata(true);
		builder.setSuppressDatatypes(true);
    	BufferedWriter writer = builder.createWriter(statusFile);
        try
        {
			builder.buildPCollection(rl, writer);
        }
        finally
        {
			if (writer != null)
			{
				writer.close();
			}
        }
    }
    
    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped again;
     * "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escapeXml(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Skips null rows and returns the JTS type name of the first non-null geometry plus "Type". It
     * returns null for a null or empty list, or when every geometry is null, and throws as soon as
     * a non-null row lacks a shape_wkt column.
     */
    private String getGmlType(RowList rl) throws Exception 
    {
    	for (int i = 0; rl != null && i < rl.size(); i++)
    	{
    		Row r = rl.row(i);
    		if (r != null)
    		{
    			if (!r.getMetadata().columnExist("shape_wkt"))
    			{
    				throw new Exception("No geometry shape_wkt column");
    			}
    			Geometry g = r.column("shape_wkt").toGeometry();
    			if (g != null)
    			{
    				return g.getGeometryType() + "Type";
    			}
    		}
    	}
    	return null;
    }
}
