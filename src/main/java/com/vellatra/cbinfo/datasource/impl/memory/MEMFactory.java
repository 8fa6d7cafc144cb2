/*
 * Creates in-memory endpoints, contexts and commands. An endpoint from XML gets the optional "dir"
 * value as its base directory. An endpoint from a file name registers one XML table named after
 * the file without its extension. A context from XML is delegated to MEMContext. A dynamic context
 * is built from a single input row naming the datasource, the geometry column and a
 * comma-separated column list: the factory makes a row mapper for writing to the datasource plus
 * an empty table with the matching layout, and registers that table with the endpoint.
 */
package com.vellatra.cbinfo.datasource.impl.memory;

import com.vellatra.cbinfo.datasource.impl.memory.command.MEMCreateCommand;
import com.vellatra.cbinfo.datasource.impl.memory.command.MEMDeleteCommand;
import com.vellatra.cbinfo.datasource.impl.memory.command.MEMDropCommand;
import com.vellatra.cbinfo.datasource.impl.memory.command.MEMPersistCommand;
import com.vellatra.cbinfo.datasource.impl.memory.command.MEMReadCommand;
import com.vellatra.cbinfo.datasource.impl.memory.command.MEMReadSpatialCommand;
import com.vellatra.cbinfo.datasource.impl.memory.command.MEMUpdateCommand;
import com.vellatra.cbinfo.datasource.impl.memory.command.MEMWriteCommand;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.DynamicDatasourceFactory;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.datasource.mapping.ColumnMapper;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;

import org.w3c.dom.Node;

public class MEMFactory implements XmlFactory, DynamicDatasourceFactory
{

    private final static String DATASOURCE    = "datasource";
    private final static String COLUMNNAMES   = "columnnames";
    private final static String GEOMETRYCOLUMN = "geometrycolumn";

    @Override
    public Object createContext(Node xmlConfig, Endpoint endpoint) throws Exception
    {
        return new MEMContext(xmlConfig, endpoint);
    }

    @Override
    public Object createContext( String datasourceName, Endpoint endpoint, PCollection inputParams) throws Exception
    {
        MEMContext context = null;

        // A null input or one that is not a single row yields a null context.
        if (inputParams != null && inputParams.isRow()) {

            Row inputRow = inputParams.toRow();

            RowMapper rowMapper = new RowMapper();

            // Without a "datasource" column the table is registered as "_dummy_", so such calls
            // replace each other's table.
            String dsName = "_dummy_";
            if ( inputRow.columnExists( DATASOURCE))
                dsName = inputRow.column( DATASOURCE).toString();

            context = new MEMContext( dsName, endpoint);
            int count = 0;

            // Without a "geometrycolumn" column the geometry column defaults to "shape_wkt".
            String geoColumn = "shape_wkt";
            if ( inputRow.columnExists( GEOMETRYCOLUMN))
	              geoColumn = inputRow.column(
	                      GEOMETRYCOLUMN).toString();

            // The geometry column is filled by converting its own value, e.g. "geom" is mapped by
            // the expression toGeometry(geom).
            ColumnMapper colMap = new ColumnMapper( geoColumn,
                    "toGeometry(" + geoColumn+")",
                    9, "to-datasource");
            rowMapper.add(colMap);

            context.setGeometryColumn( geoColumn);
            // The geometry mapping always counts, so count is at least 1 and the mapper and table
            // are always installed in this branch.
            count++;

            if ( inputRow.columnExists( COLUMNNAMES)) {
	              String s = inputRow.column( COLUMNNAMES).toString();
	              if (s != null) {
	                  // Names are not trimmed, so "a, b" gives the columns "a" and " b".
	                  String[] columnNames = s.split(",");
	                  for (String name : columnNames) {
                        // For name "city" this builds "if IsDefined(city) then city else null
                        // endif", so an undefined input column maps to null.
                        String expr = "if IsDefined(" + name + ") then " + name
                                + " else null endif";
                        colMap = new ColumnMapper( name, expr, 5,
                                "to-datasource");
                        rowMapper.add(colMap);
                        count++;
	                  }
	              }
            }

            if (count > 0) {
                context.setRowMapper(rowMapper);
                // The table layout is the mapper's "to-datasource" metadata: the geometry column
                // followed by the listed columns, registered under dsName.
                RowListTable rlt = new RowListTable(rowMapper.getMapperRowMetadata("to-datasource"), geoColumn);
                ((MEMEndpoint)endpoint).addRowListTable(dsName, rlt);
            }
        }
        return context;
    }



    @Override
    public Command[] createCommands(Node xmlConfigNode, Object context) throws Exception
    {
        // The XML node and the context are ignored; every configuration gets the same command set.
        return createCommands();
    }

    @Override
    public Command[] createCommands() throws Exception
    {
        MEMCreateCommand create = new MEMCreateCommand();
        MEMDropCommand drop = new MEMDropCommand();
        MEMDeleteCommand delete = new MEMDeleteCommand();
        MEMReadCommand read = new MEMReadCommand();
        MEMReadSpatialCommand readSpatial = new MEMReadSpatialCommand();
        MEMWriteCommand write = new MEMWriteCommand();
        MEMUpdateCommand update = new MEMUpdateCommand();
        MEMPersistCommand persist = new MEMPersistCommand();
        // Each call builds fresh command instances, so commands are not shared between callers.
        Command[] c = {create, drop, delete, read, readSpatial, write, update, persist};
        return c;
    }

    @Override
    public void remove() throws Exception
    {}

    @Override
    public Endpoint createEndpoint(Node xmlConfig) throws Exception
    {
        Node n = XMLTools2.getNode( xmlConfig, "dir");
        String dir = null;
        // Without a "dir" node the endpoint has a null directory.
        if (n != null)
            dir = XMLTools2.getNodeValue(n);
        MEMEndpoint endpoint = new MEMEndpoint( dir);
        // The whole configuration node is handed to the endpoint's base class.
        endpoint.set(xmlConfig);

        return endpoint;
    }

    @Override
    public Endpoint createEndpoint(String fileName) throws Exception
    {
        MEMEndpoint endpoint = new MEMEndpoint();
        // A null file name returns an empty endpoint with no directory and no tables.
        if (fileName != null) {
            FileNames.getPath(fileName);
            String name = FileNames.getNameWithoutExtension(fileName);
            XmlFileTable rlt = new XmlFileTable(GlobalRessources.getInstance().getDocumentCache(), fileName);
            endpoint.addRowListTable( name, rlt);
        }
        return endpoint;
    }

}
