/*
 * Builds the per-datasource WMS settings from a configuration element and its WMSEndpoint, then
 * serves them to commands and connections through getters. The constructor fills two Properties
 * maps in a fixed order: URL parameters and mapfile metadata are first read with the endpoint's
 * maps passed alongside, metadata defaults for SRS and server version are added, and then values
 * from the wms child element overwrite or add keys. Output-mapping XPaths and the subtype are read
 * last, and the subtype falls back to the endpoint's. URL building is handed on to the endpoint.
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
  /**
   * Constants name either child elements of the configuration or keys in the mapfile metadata map;
   * each wms_* key is written from a wms child element, for example "layers" is stored as
   * "wms_name".
   */
  private static final String WMS_EXCEPTIONS_FORMAT = "wms_exceptions_format";
  private static final String EXCEPTIONS = "exceptions";
  private static final String SUBTYPE = "subtype";
  private static final String PARAMETERS = "parameters";
  private static final String MAPFILE_METADATA = "mapfile-metadata";
  private static final String WMS = "wms";
  private static final String COLUMNVALUEXPATH = "columnvaluexpath";
  private static final String COLUMNNAMEXPATH = "columnnamexpath";
  private static final String COLUMNXPATH = "columnxpath";
  private static final String ROWXPATH = "rowxpath";
  private static final String OUTPUTMAPPING = "outputmapping";
  private static final String WMS_TRANSPARENT = "wms_transparent";
  private static final String WMS_SERVER_VERSION = "wms_server_version";
  private static final String WMS_SRS = "wms_srs";
  private static final String WMS_FORMAT = "wms_format";
  private static final String WMS_NAME = "wms_name";
  private static final String FEATURE_COUNT = "feature_count";
  private static final String TRANSPARENT = "transparent";
  private static final String VERSION = "version";
  private static final String SRS = "srs";
  private static final String FORMAT = "format";
  private static final String LAYERS = "layers";
  private Properties mapfileMetadata = null;
  private Properties urlParameters = null;
  private String wmsSubtype = null;
  private String feature_count = null;
  /**
   * These four XPaths say where result rows and columns are found; the defaults hold only when no
   * outputmapping element exists, since a present element replaces all four with whatever it
   * contains.
   */
  private String rowXpath = "//FIELDS";
  private String columnXpath = "FIELD";
  private String columnNameXpath = "@name";
  private String columnValueXpath = "@value";

  public WMSContext(Node xmlConfig, WMSEndpoint endpoint) throws Exception {
    super(xmlConfig, endpoint);
    // Mapfile metadata
    mapfileMetadata = null;
    urlParameters = null;
    urlParameters = XMLTools2.childNodesToProperties(XMLTools2.getNode(xmlConfig,PARAMETERS), 
                                                     endpoint.getWmsEndpointParameters(), null);
    mapfileMetadata = XMLTools2.childNodesToProperties(XMLTools2.getNode(xmlConfig,MAPFILE_METADATA),
                                                      endpoint.getWmsEndpointMetadata(),null);
    // Defaults go in before the wms element is read, so an srs or version given there still
    // overwrites them.
    addMapfileMetadataDefaults(mapfileMetadata);
    Node wmsNode = XMLTools2.getNode(xmlConfig,WMS);
    if (wmsNode != null) {
      feature_count = XMLTools2.getNodeValue(wmsNode, FEATURE_COUNT);
      // Only layers is stored when present but blank; for the other keys an empty value leaves any
      // earlier entry, such as the default SRS, in place.
      setProperty(mapfileMetadata,wmsNode,LAYERS, WMS_NAME, true);
      setProperty(mapfileMetadata,wmsNode,FORMAT, WMS_FORMAT, false);
      setProperty(mapfileMetadata,wmsNode,SRS, WMS_SRS, false);
      setProperty(mapfileMetadata,wmsNode,VERSION, WMS_SERVER_VERSION, false);
      setProperty(mapfileMetadata,wmsNode,TRANSPARENT, WMS_TRANSPARENT, false);
      setProperty(mapfileMetadata,wmsNode,EXCEPTIONS, WMS_EXCEPTIONS_FORMAT, false);
      // feature_count is kept twice: the raw value, possibly null or empty, in the field above,
      // and in the URL parameters only when it is non-empty.
      setProperty(urlParameters,wmsNode,FEATURE_COUNT);
    }
    // Output mapping
    Node outputMapping = XMLTools2.getNode(xmlConfig,OUTPUTMAPPING);
    if (outputMapping != null) {
      rowXpath = XMLTools2.getNodeValue(outputMapping,ROWXPATH);
      columnXpath = XMLTools2.getNodeValue(outputMapping,COLUMNXPATH);
      columnNameXpath = XMLTools2.getNodeValue(outputMapping,COLUMNNAMEXPATH);
      columnValueXpath = XMLTools2.getNodeValue(outputMapping,COLUMNVALUEXPATH);
    }
    wmsSubtype = XMLTools2.getNodeValue(xmlConfig,SUBTYPE);
    if (wmsSubtype == null) {
      wmsSubtype = endpoint.getWmsSubtype();
    }
  }
  
  /**
   * Copies a child element's value under the same key, skipping null and empty values so existing
   * entries survive.
   */
  private void setProperty(Properties param, Node xmlConfig, String name)
    throws TransformerException,Exception {
    String value = XMLTools2.getNodeValue(xmlConfig,name);
    if (value != null && !value.equals("")) {
      param.setProperty(name,value);
    }
  }

  /**
   * The condition reduces to value non-null and either insertIfBlank or a non-empty value, so with
   * insertIfBlank true an empty string is stored, while a null from an absent element is never
   * stored.
   */
  private void setProperty(Properties param, Node xmlConfig, String name, String 
                                                      newName, boolean insertIfBlank)
                        throws TransformerException,Exception {
    String value = XMLTools2.getNodeValue(xmlConfig,name);
    if (value != null && ((insertIfBlank && value.equals("")) ||
                          !value.equals(""))) {
      param.setProperty(newName,value);
    }
  }

  /**
   * Casts the endpoint to WMSEndpoint, which holds because the constructor only accepts a
   * WMSEndpoint.
   */
  public String buildUrl(Properties parameters, Row row, 
                         String parmSeparator) throws Exception {
    return ((WMSEndpoint)getEndpoint()).buildUrl(parameters,row,parmSeparator);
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
   * Layers, SRS, version and format are read back from the metadata under their wms_* keys, so
   * they reflect defaults and wms-element overrides alike; null comes back when the key or the map
   * is missing.
   */
  public String getLayers() {
    if (mapfileMetadata != null) {
      return mapfileMetadata.getProperty(WMS_NAME);
    } else {
      return null;
    }
  }
  
  public String getSRS() {
    if (mapfileMetadata != null) {
      return mapfileMetadata.getProperty(WMS_SRS);
    } else {
      return null;
    }
  }
  
  public String getVersion() {
    if (mapfileMetadata != null) {
      return mapfileMetadata.getProperty(WMS_SERVER_VERSION);
    } else {
      return null;
    }
  }
  
  /**
   * True only when wms_transparent is set and StringUtil.isTrue accepts its text; an absent key
   * gives false.
   */
  public boolean isTransparent() {
    if (mapfileMetadata != null) {
      return (mapfileMetadata.getProperty(WMS_TRANSPARENT) != null && 
              StringUtil.isTrue(mapfileMetadata.getProperty(WMS_TRANSPARENT)));
    } else {
      return false;
    }
  }
  
  public String getFormat() {
    if (mapfileMetadata != null) {
      return mapfileMetadata.getProperty(WMS_FORMAT);
    } else {
      return null;
    }
  }

  /**
   * p must not be null. A default is added only when the key is missing in both lower and upper
   * case, so a configured "WMS_SRS" blocks the SRS default; defaults are written under the
   * lower-case key.
   */
  private void addMapfileMetadataDefaults(Properties p) {
    if (p.getProperty(WMS_SRS) == null &&
        p.getProperty(WMS_SRS.toUpperCase()) == null) {
      p.setProperty(WMS_SRS,"EPSG:25832");
    }
    if (p.getProperty(WMS_SERVER_VERSION) == null &&
        p.getProperty(WMS_SERVER_VERSION.toUpperCase()) == null) {
      p.setProperty(WMS_SERVER_VERSION,"1.1.1");
    }
  }

  public String getWmsSubtype() {
    return wmsSubtype;
  }

  /**
   * Returns the raw feature_count from the wms element; setFeature_count changes only this field,
   * not the copy already placed in urlParameters.
   */
  public String getFeature_count() {
    return feature_count;
  }
  
  public void setFeature_count(String featureCount) {
    feature_count = featureCount;
  }
}
