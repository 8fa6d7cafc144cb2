/*
 * Turns an ArcGIS REST query response in JSON into a RowList. parseJson2RowList rejects error
 * responses and builds row metadata from the fields array, adding a shape_wkt column when
 * geometryType is present. parseFeatures then fills one row per feature, converting attributes by
 * column type. parseGeometry converts each geometry to WKT text, choosing a shape-specific builder
 * by the response's geometryType. No state is kept between calls.
 */
package com.vellatra.cbinfo.datasource.impl.arcgisrest;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArcGISJSONParser {
    private static final String YMAX="ymax";
    private static final String XMAX="xmax";
    private static final String YMIN="ymin";
    private static final String XMIN="xmin";
    private static final String POINTS="points";
    private static final String SHAPE_WKT = "shape_wkt";
    private static final String RINGS="rings";
    private static final String ESRI_GEOMETRY_POLYGON="esriGeometryPolygon";
    private static final String ESRI_GEOMETRY_POINT="esriGeometryPoint";
    private static final String ESRI_GEOMETRY_MULTIPOINT="esriGeometryMultipoint";
    private static final String ESRI_GEOMETRY_POLYLINE="esriGeometryPolyline";
    private static final String ESRI_GEOMETRY_ENVELOPE="esriGeometryEnvelope";
    private static final String GEOMETRY="geometry";
    private static final String GEOMETRY_TYPE = "geometryType";
    private static final String TYPE="type";
    private static final String ATTRIBUTES="attributes";
    private static final String FEATURES="features";
    private static final String MESSAGE="message";
    private static final String CODE="code";
    private static final String ERROR="error";
    
    /**
     * Returns null when the object has no fields array, even if features are present.
     */
    public RowList parseJson2RowList(String jsonString) throws Exception{
        RowList rl = null;
        String geometryType = null;
        
        jsonString = jsonString.trim();
        // Only a JSON object is accepted; a bare array or other text goes to the else branch,
        // whose message shows at most the first 10 characters.
        if (jsonString.startsWith("{")){
            
            JSONObject jsonObj = new JSONObject(jsonString);
            // A service error response becomes an exception carrying the error's code and message
            // instead of an empty result.
            if (jsonObj.has(ERROR)){
                JSONObject err = jsonObj.getJSONObject(ERROR);
                throw new Exception("Error calling ArcGIS Rest Service. Code: "
                +err.getString(CODE)+", Message: "+err.getString(MESSAGE));
            }
            
            if (jsonObj.has(GEOMETRY_TYPE))
                geometryType = jsonObj.getString(GEOMETRY_TYPE);
            
            if (jsonObj.has("fields")){
                JSONArray fields = jsonObj.getJSONArray("fields");
                
                RowMetadata rm = new RowMetadata(0);
                for (int i=0; i<fields.length();i++){
                    JSONObject f = fields.getJSONObject(i);
                    String name = f.getString("name");
                    String type = f.getString("type").toLowerCase();
                    
                    int ct = 0;
                    
                    // column content types: 4 long, 2 double, 6 timestamp, 9 wkt, 5 other
                    if (type.indexOf("integer")>=0 || type.equalsIgnoreCase("esriFieldTypeOID"))
                        ct = 4;
                    else if (type.indexOf("double")>=0){
                        ct = 2;
                    }
                    else if (type.indexOf("date")>=0)
                        ct = 6;
                    else if (type.indexOf("geometry")>=0)
                        ct = 9;
                    else
                        ct = 5;
                    ColumnMetadata cm = new ColumnMetadata(name,ct);
                    rm.add(cm);
                }//for
                
                // The geometry column is appended after all service fields, and parseFeatures
                // fills it by name.
                if (geometryType!=null)
                    rm.add(new ColumnMetadata(SHAPE_WKT, 9));
                
                rl = rm.createRowList();
                // The response must then contain a features array, or getJSONArray throws.
                parseFeatures(jsonObj, geometryType, rl);
            }
        }//json string
        else{
            throw new Exception("Not a well formed JSON OBJECT string. It must start with either { : "+jsonString.substring(0, Math.min(10, jsonString.length())));
        }
        
        return rl;
    }//parseJson2Rowlist
    
    
    /**
     * Fills each row obtained from rl.createRow in column-index order from the feature's
     * attributes object. A feature without an attributes object makes getJSONObject throw.
     */
    private void parseFeatures(JSONObject jsonObj, String geometryType, RowList rl){
        JSONArray features = jsonObj.getJSONArray(FEATURES);
        RowMetadata rm = rl.getMetadata();
        
        for (int i=0; i<features.length(); i++){
            Row r = rl.createRow();
            JSONObject feature = features.getJSONObject(i);
            JSONObject attributes = feature.getJSONObject(ATTRIBUTES);
            
            // The loop also visits shape_wkt; when attributes lacks that key, isNull is true and
            // the column is left for the geometry step below.
            for (int h=0; h<rm.size(); h++){
                ColumnMetadata cm = rm.column(h);
                try{
                    // Null or absent attributes leave the column unset.
                    if (!attributes.isNull(cm.getName())){
                        switch (cm.getType().getIndex()){
                            case 2:
                                r.column(h).set(attributes.getDouble(cm.getName()));
                                break;
                            case 4:
                                r.column(h).set(attributes.getLong(cm.getName()));
                                break;
                            case 6:
                                // Date values are taken as milliseconds since the epoch, which is
                                // what java.sql.Timestamp expects.
                                r.column(h).set(new Timestamp(attributes.getLong(cm.getName())));
                                break;
                            default:
                                // Types 5, 9 and any other index store the value's text form.
                                r.column(h).set(attributes.get(cm.getName()).toString());
                        }//switch
                    }//isnull
                }catch(Exception e){
                    // A conversion failure is rethrown unchecked with the column name, so one bad
                    // value ends the whole parse.
                    throw new RuntimeException("Cannot read attribute "+cm.getName(), e);
                }//catch
            }//for column
            
            // Runs only when the response declared a geometryType and the feature has a non-null
            // geometry. An unrecognised type yields null and leaves shape_wkt unset.
            if (geometryType!=null && feature.has(GEOMETRY) && !feature.isNull(GEOMETRY)){
                JSONObject g = feature.getJSONObject(GEOMETRY);
                String wkt = parseGeometry(geometryType, g);
                if (wkt!=null)
                    r.column(SHAPE_WKT).set(wkt.toString());
            }
        }//for row
    }//parseFeatures
    
    /**
     * Compares ignoring case and returns null for any type other than the five handled ones.
     */
    private String parseGeometry(String geometryType, JSONObject g){
        StringBuffer wkt = null;
        
        if (geometryType.equalsIgnoreCase(ESRI_GEOMETRY_POLYGON)){
            wkt = parsePolygon(g);
        }
        else if (geometryType.equalsIgnoreCase(ESRI_GEOMETRY_POLYLINE))
            wkt = parsePolyline(g);
        else if (geometryType.equalsIgnoreCase(ESRI_GEOMETRY_POINT)){
            wkt = parsePoint(g);
        }
        else if (geometryType.equalsIgnoreCase(ESRI_GEOMETRY_MULTIPOINT)){
            wkt = parseMultipoint(g);
        }
        else if (geometryType.equalsIgnoreCase(ESRI_GEOMETRY_ENVELOPE)){
            wkt = parseEnvelope(g);
        }
        
        if (wkt!=null)
            return wkt.toString();
        else
            return null;
        
    }//parseGeometry
    
    
    
    /**
     * Writes a closed five-point ring from the lower-left corner up, across and back. For example,
     * xmin 0, ymin 0, xmax 2, ymax 1 gives POLYGON((0.0 0.0,0.0 1.0,2.0 1.0,2.0 0.0,0.0 0.0)).
     */
    private StringBuffer parseEnvelope(JSONObject g){
        double xmin = g.getDouble(XMIN);
        double ymin = g.getDouble(YMIN);
        double xmax = g.getDouble(XMAX);
        double ymax = g.getDouble(YMAX);
        
        StringBuffer wkt = new StringBuffer("POLYGON((");
        wkt.append(xmin+" "+ymin+",");
        wkt.append(xmin+" "+ymax+",");
        wkt.append(xmax+" "+ymax+",");
        wkt.append(xmax+" "+ymin+",");
        wkt.append(xmin+" "+ymin);
        wkt.append("))");
    
        return wkt;
    }
    
    /**
     * For example, x 3.5 and y 7 give POINT(3.5 7.0), since doubles are appended in Java's decimal
     * form.
     */
    private StringBuffer parsePoint(JSONObject g){
        StringBuffer wkt = new StringBuffer("POINT(");
        double x = g.getDouble("x");
        double y = g.getDouble("y");
        wkt.append(x);
        wkt.append(" ");
        wkt.append(y);
        wkt.append(")");

        return wkt;
                
    }
    /**
     * Only the first two numbers of each point are used, so any further values are dropped; an
     * empty points array gives MULTIPOINT().
     */
    private StringBuffer parseMultipoint(JSONObject g){
         StringBuffer wkt = new StringBuffer("MULTIPOINT(");
         JSONArray points = g.getJSONArray(POINTS);
             for (int j=0; j<points.length(); j++){
                if (j>0) wkt.append(",");
                JSONArray point = points.getJSONArray(j);
                 double x = point.getDouble(0);
                 double y = point.getDouble(1);
                 wkt.append(x); wkt.append(" ");wkt.append(y);
             }//for points
             wkt.append(")");
    
        return wkt;
     }//multipoint
    
    
    /**
     * Each ring becomes one parenthesised coordinate list in the given order, without looking at
     * ring roles. For example, rings [[[0,0],[1,0],[1,1],[0,0]]] give POLYGON((0.0 0.0,1.0 0.0,1.0
     * 1.0,0.0 0.0)).
     */
    private StringBuffer parsePolygon(JSONObject g){
        StringBuffer wkt = new StringBuffer("POLYGON(");
        JSONArray rings = g.getJSONArray(RINGS);
        for (int j=0; j<rings.length(); j++){
            if (j>0) wkt.append(",");
            wkt.append("(");
            JSONArray ring = rings.getJSONArray(j);
            for (int k=0; k<ring.length(); k++){
                if (k>0) wkt.append(",");
                JSONArray point = ring.getJSONArray(k);
                double x = point.getDouble(0);
                double y = point.getDouble(1);
                wkt.append(x); wkt.append(" ");wkt.append(y);
            }//for
            wkt.append(")");
        }//for (ring
        wkt.append(")");
        
        return wkt;
    }
    
    /**
     * Each entry of paths becomes one line string, so even a single path is written as
     * MULTILINESTRING. For example, paths [[[0,0],[2,3]]] give MULTILINESTRING((0.0 0.0,2.0 3.0)),
     * keeping only x and y of each vertex.
     */
    private StringBuffer parsePolyline(JSONObject g){
        StringBuffer wkt = new StringBuffer("MULTILINESTRING(");
        JSONArray rings = g.getJSONArray("paths");
        for (int j=0; j<rings.length(); j++){
            if (j>0) wkt.append(",");
            wkt.append("(");
            JSONArray ring = rings.getJSONArray(j);
            for (int k=0; k<ring.length(); k++){
                if (k>0) wkt.append(",");
                JSONArray point = ring.getJSONArray(k);
                double x = point.getDouble(0);
                double y = point.getDouble(1);
                wkt.append(x); wkt.append(" ");wkt.append(y);
            }//for
            wkt.append(")");
        }//for (ring
        wkt.append(")");
        return wkt;
    }
}
