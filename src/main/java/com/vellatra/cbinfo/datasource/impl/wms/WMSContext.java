/*
 * Builds the per-datasource WMS settings from an XML configuration node and its WMSEndpoint, and
 * exposes them to the commands. The constructor fills two property sets in a fixed order. It reads
 * the URL parameters and mapfile metadata from the node together with the endpoint's own sets,
 * then adds a default SRS and server version. Values under the wms element then override or add
 * metadata keys, and finally the URL parameters are decoded. It also reads XPath expressions for
 * mapping responses into rows, and the subtype, while URL building is passed on to the endpoint.
 */
package com.vellatra.cbinfo.datasource.impl.wms;

import com.vellatra.cbinfo.datasource.configuration.StandardMapserverDatasourceContext;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;

import java.util.Properties;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

public class WMSContext extends StandardMapserverDatasourceContext {

    private final static String WMS_EXCEPTIONS_FORMAT = "wms_exceptions_format";

    private final static String EXCEPTIONS = "exceptions";

    private final static String SUBTYPE = "subtype";

    private final static String PARAMETERS = "parameters";
    private final static String MAPFILE_METADATA = "mapfile-metadata";
    private final static String WMS = "wms";
    private final static String COLUMNVALUEXPATH = "columnvaluexpath";
    private final static String COLUMNNAMEXPATH = "columnnamexpath";
    private final static String COLUMNXPATH = "columnxpath";
    private final static String ROWXPATH = "rowxpath";
    private final static String OUTPUTMAPPING = "outputmapping";

    private final static String WMS_TRANSPARENT = "wms_transparent";

    private final static String WMS_SERVER_VERSION = "wms_server_version";

    private final static String WMS_SRS = "wms_srs";

    private final static String WMS_FORMAT = "wms_format";

    private final static String WMS_NAME = "wms_name";

    private final static String FEATURE_COUNT = "feature_count";

    private final static String TRANSPARENT = "transparent";

    private final static String VERSION = "version";

    private final static String SRS = "srs";

    private final static String FORMAT = "format";

    private final static String LAYERS = "layers";

    /**
     * Metadata keyed by mapfile names such as wms_name and wms_srs; the layer, SRS, version,
     * transparency and format getters all read from it.
     */
    private Properties mapfileMetadata = null;
    /**
     * Query parameters handed to the commands built by WMSFactory; they are URL-decoded once, at
     * the end of the constructor.
     */
    private Properties urlParameters = null;

    private String wmsSubtype = null;

    /**
     * Raw feature_count text from the wms element, kept apart from the copy put into
     * urlParameters; setFeature_count changes only this field.
     */
    private String feature_count = null;

    /**
     * The four XPath defaults apply only when the configuration has no outputmapping element.
     */
    private String rowXpath = "//FIELDS";

    private String columnXpath = "FIELD";

    private String columnNameXpath = "@name";

    private String columnValueXpath = "@value";

    public WMSContext(Node xmlConfig, WMSEndpoint endpoint) throws Exception {
        super(xmlConfig, endpoint);
        mapfileMetadata = null;
        urlParameters = null;
        // The endpoint's parameter set is passed along with the local parameters element; the next
        // statement does the same for the metadata.
        urlParameters = XMLTools2.childNodesToProperties(XMLTools2.getNode(xmlConfig, PARAMETERS), endpoint
                .getWmsEndpointParameters(), null);
        mapfileMetadata = XMLTools2.childNodesToProperties(XMLTools2.getNode(xmlConfig, MAPFILE_METADATA), endpoint
                .getWmsEndpointMetadata(), null);
        // Defaults go in before the wms element is read, so an explicit srs or version there
        // replaces them.
        addMapfileMetadataDefaults(mapfileMetadata);
        Node wmsNode = XMLTools2.getNode(xmlConfig, WMS);
        if (wmsNode != null) {
            feature_count = XMLTools2.getNodeValue(wmsNode, FEATURE_COUNT);
            // layers is the only entry written when blank: an empty layers element sets wms_name
            // to an empty string, while an empty format element leaves wms_format as it was.
            setProperty(mapfileMetadata, wmsNode, LAYERS, WMS_NAME, true);
            setProperty(mapfileMetadata, wmsNode, FORMAT, WMS_FORMAT, false);
            setProperty(mapfileMetadata, wmsNode, SRS, WMS_SRS, false);
            setProperty(mapfileMetadata, wmsNode, VERSION, WMS_SERVER_VERSION, false);
            setProperty(mapfileMetadata, wmsNode, TRANSPARENT, WMS_TRANSPARENT, false);
            setProperty(mapfileMetadata, wmsNode, EXCEPTIONS, WMS_EXCEPTIONS_FORMAT, false);
            // Copied under the same key feature_count, and only when non-empty; this happens
            // before decoding, so the copy is URL-decoded too.
            setProperty(urlParameters, wmsNode, FEATURE_COUNT);
        }

        // Decoding runs after the wms overrides; mapfileMetadata is never decoded.
        WMSFactory.decodeURLParameters(urlParameters);
        Node outputMapping = XMLTools2.getNode(xmlConfig, OUTPUTMAPPING);
        // Once outputmapping exists, all four XPaths are taken from it, so each default is
        // replaced by whatever getNodeValue returns, even for a missing child.
        if (outputMapping != null) {
            rowXpath = XMLTools2.getNodeValue(outputMapping, ROWXPATH);
            columnXpath = XMLTools2.getNodeValue(outputMapping, COLUMNXPATH);
            columnNameXpath = XMLTools2.getNodeValue(outputMapping, COLUMNNAMEXPATH);
            columnValueXpath = XMLTools2.getNodeValue(outputMapping, COLUMNVALUEXPATH);
        }

        // A subtype on the datasource wins; the endpoint's subtype is used only when this lookup
        // returns null.
        wmsSubtype = XMLTools2.getNodeValue(xmlConfig, SUBTYPE);
        if (wmsSubtype == null) {
            wmsSubtype = endpoint.getWmsSubtype();
        }
    }

    /**
     * Copies a child value under its own name, skipping null and empty values.
     */
    private void setProperty(Properties param, Node xmlConfig, String name) throws TransformerException, Exception {
        String value = XMLTools2.getNodeValue(xmlConfig, name);
        if (value != null && !value.equals("")) {
            param.setProperty(name, value);
        }
    }

    /**
     * Copies a child value under newName: a non-empty value is always written, an empty one only
     * when insertIfBlank is true, and null never.
     */
    private void setProperty(Properties param, Node xmlConfig, String name, String newName, boolean insertIfBlank)
            throws TransformerException, Exception {
        String value = XMLTools2.getNodeValue(xmlConfig, name);
        if (value != null && (insertIfBlank && value.equals("") || !value.equals(""))) {
            param.setProperty(newName, value);
        }

    }

    /**
     * The third argument is ignored; both overloads end in WMSEndpoint.buildUrl, so getEndpoint
     * must return a WMSEndpoint.
     */
    public String buildUrl(Properties parameters, Row row, String dummy) throws Exception {
        return buildUrl(parameters, row);
    }

    public String buildUrl(Properties parameters, Row row) throws Exception {
        return ((WMSEndpoint) getEndpoint()).buildUrl(parameters, row);
    }

    public Properties getMapfileMetadata() {
        return mapfileMetadata;
    }

    public Properties getUrlParameters() {
        return urlParameters;
    }

    public String getColumnNameXpath() {
        return columnNameXpath;
    }

    public String getColumnValueXpath() {
        return columnValueXpath;
    }

    public String getColumnXpath() {
        return columnXpath;
    }

    public String getRowXpath() {
        return rowXpath;
    }

    /**
     * 
     * @return wms_name parameter
     */
    public String getLayers() {
        if (mapfileMetadata != null)
            return (mapfileMetadata.getProperty(WMS_NAME));
        else
            return (null);
    }

    /**
     * Returns null when mapfileMetadata is null or the key was never set; like the other getters,
     * it reads only the lowercase key.
     */
    public String getSRS() {
        if (mapfileMetadata != null)
            return (mapfileMetadata.getProperty(WMS_SRS));
        else
            return (null);
    }

    /**
     * 
     * @return defaults to 1.1.1
     */
    public String getVersion() {
        if (mapfileMetadata != null)
            return (mapfileMetadata.getProperty(WMS_SERVER_VERSION));
        else
            return (null);
    }

    /**
     * 
     * @return true if wms_transparent is not set, otherwise whether its value is true
     */
    public boolean isTransparent() {
        // A set value is judged by StringUtil.isTrue, so any value it does not accept yields
        // false.
        if (mapfileMetadata != null) {
            if (mapfileMetadata.getProperty(WMS_TRANSPARENT) == null) {
                return (true);
            } else {
                return (StringUtil.isTrue(mapfileMetadata.getProperty(WMS_TRANSPARENT)));
            }
        } else
            return (true);
    }

    public String getFormat() {
        if (mapfileMetadata != null)
            return (mapfileMetadata.getProperty(WMS_FORMAT));
        else
            return (null);
    }

    /**
     * Adds mapfile metadata properties required for the driver to work
     * if not present.
     */
    private void addMapfileMetadataDefaults(Properties p) {
        // An existing key in either lowercase or uppercase suppresses the default. For example,
        // metadata holding only WMS_SRS gets no wms_srs entry, so getSRS, which reads the
        // lowercase key, returns null unless the wms element supplies srs.
        if (p.getProperty(WMS_SRS) == null && p.getProperty(WMS_SRS.toUpperCase()) == null)
            p.setProperty(WMS_SRS, "EPSG:25832");

        if (p.getProperty(WMS_SERVER_VERSION) == null && p.getProperty(WMS_SERVER_VERSION.toUpperCase()) == null)
            p.setProperty(WMS_SERVER_VERSION, "1.1.1");
    }

    public String getWmsSubtype() {
        return wmsSubtype;
    }

    public String getFeature_count() {
        return feature_count;
    }

    public void setFeature_count(String featureCount) {
        feature_count = featureCount;
    }
}
