/*
 * Streams the rows of one ArcSDE table as jdaf Row objects, optionally limited by shape filters on
 * the layer's spatial column. The constructor only records the table description, column names and
 * filters. The first hasNext or next call runs reset, which builds the row metadata once, opens
 * and executes an SeQuery and prefetches one row into the next field. Each later next call returns
 * that prefetched row and fetches the following one, converting each value by its SDE type code.
 * Column renames must be set before that first call, a where clause set by setFilter takes effect
 * at the next reset, and close releases the query and geometry builder.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.esri.sde.sdk.client.SeColumnDefinition;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeException;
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

public class SDE2Iterator implements Iterator, SpatialIterator {
    
    private SeLayer               layer            = null;
    private RowMetadata           rm               = null;
    private SeConnection          conn             = null;
    private SeSqlConstruct        sqlConstruct     = null;
    private SeQuery               spatialQuery     = null;
    private SeColumnDefinition[]  tableDef         = null;
    /**
     * Holds the row prefetched one step ahead; null means the result set is exhausted or the query
     * has not run yet.
     */
    private Row                   next             = null;
    /**
     * Column names in describe order; the query selects them in this order, so index i means the
     * same column in the SeRow, tableDef and rm.
     */
    private String[]              cols             = null;
    private SeShapeFilter[]       filters          = null;
    private SeVersion             version          = null;
    
    /**
     * JTS fixed precision with scale 2^23 = 8388608, so built coordinates are rounded to multiples
     * of 1/8388608.
     */
    private SDE2GeometryBuilders gb = new SDE2GeometryBuilders(new GeometryFactory(new PrecisionModel(Math.pow(2,23))));
    /**
     * Maps source column names to output names; read by createRowMetadata and getGeoColumn.
     */
    private Properties            columnRenames = null;
    /**
     * Set by reset after execute; hasNext and next use it to run the query lazily on first use.
     */
    private boolean               isInitDone    = false;
    //initially lower case columns for SDE. Default=true;
    private boolean columnnamesToLowercase = true;
    
    /**
     * Needs a layer whenever shapes are given; builds one SeShapeFilter per shape, all using the
     * same method, and opens no query yet.
     */
    public SDE2Iterator(SeConnection conn, SeLayer layer, SeTable table, SeVersion version, SeShape[] shape, int method) throws Exception {
        if(shape != null && layer == null){
            throw new Exception("No ArcSDE layer defined for table '"+table.getQualifiedName()+"'");
        }

        try{
            this.layer = layer;
            this.conn  = conn;
		    sqlConstruct = new SeSqlConstruct(table.getQualifiedName());
		    
		    SeShapeFilter filter = null;
		    this.version  = version;
		    tableDef      = table.describe();
		    cols = new String[tableDef.length];
		    for (int i=0;i<tableDef.length;i++){
		       cols[i] = tableDef[i].getName();
		    }

		    if(shape != null){
	            // An empty shape array still yields a non-null, zero-length filter array, so reset
	            // still passes it to setSpatialConstraints.
	            this.filters = new SeShapeFilter[shape.length]; 
			    for(int i=0;i<shape.length;i++){
			        
				    filter = new SeShapeFilter( layer.getQualifiedName(),
						                        layer.getSpatialColumn(),
										        shape[i],
		                                        method );
				    filters[i] = filter;
		        }
	        }
		}
		catch(SeException e){
			Exception newExp = SDE2Util.extractSDEError(e);
			throw newExp;
		}
    }
    
    /**
     * Builds one ColumnMetadata per column in describe order, then applies lowercasing and
     * renames. For example, column OWNER becomes owner, and a rename property owner=holder turns
     * it into holder; a property keyed OWNER would also match through the uppercase fallback.
     */
    private void createRowMetadata(){
        ColumnMetadata[] cmArray = new ColumnMetadata[tableDef.length];
        ColumnMetadata   cm      = null;
        
        // maps the SDE column type codes to the jdaf column type codes
        for(int i=0;i<tableDef.length;i++){
            int type = tableDef[i].getType();
            
            switch(type){
				case 14 : {
				    cm = new ColumnMetadata(tableDef[i].getName(),5);
				    cmArray[i] = cm;
				} break;

				case 15 : {
				    cm = new ColumnMetadata(tableDef[i].getName(),5);
				    cmArray[i] = cm;
				} break;

				
                case 5 : {
                    cm = new ColumnMetadata(tableDef[i].getName(),5);
                    cmArray[i] = cm;
                } break;
                
                case 8 : {
                    cm = new ColumnMetadata(tableDef[i].getName(),9);
                    cmArray[i] = cm;
                } break;
               
                case 2 : {
				    cm = new ColumnMetadata(tableDef[i].getName(),3);
				    cmArray[i] = cm;
				} break;
				
                case 1 : {
				    cm = new ColumnMetadata(tableDef[i].getName(),3);
				    cmArray[i] = cm;
				} break;
				
                case 11 : {
				    cm = new ColumnMetadata(tableDef[i].getName(),4);
				    cmArray[i] = cm;
				} break;
				
                case 3 : {
				    cm = new ColumnMetadata(tableDef[i].getName(),2);
				    cmArray[i] = cm;
				} break;
				
                case 4 : {
				    cm = new ColumnMetadata(tableDef[i].getName(),2);
				    cmArray[i] = cm;
				} break;
				
                case 6 : {
				    cm = new ColumnMetadata(tableDef[i].getName(),7);
				    cmArray[i] = cm;
				} break;
				
                case 7 : {
				    cm = new ColumnMetadata(tableDef[i].getName(),6);
				    cmArray[i] = cm;
				} break;
				
                case 12 : {
				    cm = new ColumnMetadata(tableDef[i].getName(),5);
				    cmArray[i] = cm;
				} break;
								
                // Codes not listed here, including 13, fall back to 5 after a console message.
                default:{
                    System.out.println("Unknown Type");
				    cm = new ColumnMetadata(tableDef[i].getName(),5);
				    cmArray[i] = cm;
				}break;		
            }
            // Each branch assigns cm, so it refers to this column's metadata here.
            if (this.columnnamesToLowercase){
	            cm.setName(cm.getName().toLowerCase());
            }
        }
        
        if(columnRenames != null){
            for(int i=0;i<cmArray.length;i++){
                String newName = columnRenames.getProperty(cmArray[i].getName());
                //try lowercase
                if(newName == null){
                    newName = columnRenames.getProperty(cmArray[i].getName().toLowerCase());
                }
                //try Uppercase
                if(newName == null){
                    newName = columnRenames.getProperty(cmArray[i].getName().toUpperCase());
                }
                
                if(newName != null){
                    cmArray[i].setName(newName);
                }
            }
        }
        
        rm = new RowMetadata("",cmArray); 
    }

    /**
     * The query is closed only while the connection is still open; the builder is always closed.
     * The finally block clears every field even when closing throws. Because isInitDone stays true
     * and next becomes null, hasNext returns false afterwards.
     */
    public void close() throws Exception {
        try{
            if(conn != null && !conn.isClosed()){
                if(spatialQuery != null){
					spatialQuery.close();
				}
            }
            if(gb != null){
                gb.close();
            }
        }
        catch(SeException e){
            Exception newExp = SDE2Util.extractSDEError(e);
            throw newExp;
        }
        finally{
        	layer        = null;
        	rm           = null;
        	conn         = null;
        	sqlConstruct = null;
        	spatialQuery = null;
        	tableDef     = null;
        	next         = null;
        	cols         = null;
        	filters      = null;
        	version      = null;
        	gb           = null;
        }
    }

    public boolean hasNext() throws Exception {
        if(!isInitDone){
            reset();
        }
        return next != null;      
    }

    /**
     * On the first call, reset runs and its internal next call stores row 1. This call then
     * returns row 1 and fetches row 2 into next. At the end it returns the held row, which is null
     * once fetch has run dry.
     */
    public Object next() throws Exception {
        long start = 0;
        try { 
            if(!isInitDone){
                reset();
            }
            // Starts timing after any reset, so the read statistic leaves out execute time; if
            // reset throws, start stays 0 and no read statistic is recorded.
            start = System.currentTimeMillis();
            Row returnRow = next;
            this.next = null;
            SeRow row = spatialQuery.fetch();
            
            if(row != null){
                Row newRow = rm.createRow();
                for(int i=0;i<rm.size();i++){
                    // only columns with indicator 2 carry a value
                    if(row.getIndicator(i) != 2){
                        continue;
                    }
                    
                    // Dispatches on the SDE type code; columns skipped by the indicator check keep
                    // whatever createRow gave them.
                    int type = tableDef[i].getType();
					switch(type) {
					    case 5 :
						    newRow.column(i).set(row.getString(i));
						    break;

					    // Code 8 holds a shape: the builder makes a JTS geometry, which
					    // EsriToSfsOp.esriToSfs converts before it is stored.
					    case 8 :{
					        SeShape shape = row.getShape(i);
						    Geometry g  = gb.createGeometry(shape);
						    Geometry g2 = EsriToSfsOp.esriToSfs (g);
						    newRow.column(i).set(g2);
						    break;
						}

					    case 2 :
					        newRow.column(i).set(row.getInteger(i));
						    break;

					    // Widens the short to an Integer, matching the metadata code 3 also used
					    // for code 2.
					    case 1 :
						    Short s = row.getShort(i);
						    if (s != null)
						    {
								try
								{
							    	Integer iger = new Integer(s.intValue());
							    	newRow.column(i).set(iger);
								}
								catch (Exception NullPtrEx)
								{
								}
						    }

						    break;

					    case 11 :
						    newRow.column(i).set(row.getLong(i));
						    break;

					    case 3:
						 	newRow.column(i).set(row.getDouble(i));
						 	break;

					    case 12:
					    	newRow.column(i).set(row.getUuid(i));
					    	break;
					    	
					    case 4:
						 	newRow.column(i).set(row.getDouble(i));
						 	break;
						 	
					    case 7:
							// Stores the calendar value as a java.sql.Timestamp with the same
							// milliseconds.
							newRow.column(i).set(new java.sql.Timestamp(row.getTime(i).getTimeInMillis()));
						 	break;

					    case 13:
					        newRow.column(i).set(row.getString(i));
						 	break;

						// Read failures for codes 15 and 14 are only printed, leaving that column
						// unset while the row is still returned.
						case 15:
							try
							{
					        	newRow.column(i).set( row.getNString(i));
					        }
					        catch (Exception e)
					        {
					        	System.out.println("[SDE2Iterator] Error reading TYPE_NCLOB column with SeRow.getNString(). "+ e);
			    			}
					        break;

						case 14:
							try
							{
					        	newRow.column(i).set(row.getNString(i));
					        }
					        catch (Exception e)
					        {
					        	System.out.println("[SDE2Iterator] Error reading TYPE_NSTRING column with SeRow.getNString(). "+ e);	
	    			 		}
	    			 		break;

					    default :		        
						    
						    newRow.column(i).set(row.getString(i));
					}
                }
                this.next = newRow;
            }
              
            return returnRow;    
        }
        catch(SeException e){
			Exception newExp = SDE2Util.extractSDEError(e);
			throw newExp;
		}
		finally{
 		    if(start > 0){
			    double elapsed = (System.currentTimeMillis() - start)/1000.0; 
	            GlobalRessources.getInstance().updateStat("stat.arcsde.readrow",elapsed);
		    }		 
		}
    }

    /**
     * Can be called repeatedly: each call closes any previous query and builds a new one from the
     * current sqlConstruct, but metadata is built only once. The version state is applied before
     * prepareQuery, and spatial constraints after it but before execute. The execute statistic
     * covers the whole call, including the prefetch.
     */
    public void reset() throws Exception {
        long start = System.currentTimeMillis();
        try{
            if(rm == null){
                createRowMetadata();
            }
        
		    if(spatialQuery != null){
		        spatialQuery.close();
		    }
		    spatialQuery = new SeQuery ( conn, cols, sqlConstruct );
		    if (version != null){
		        spatialQuery.setState ( version.getStateId(),new SeObjectId (-1L),0);
		    }
		    spatialQuery.prepareQuery();
            if(filters != null){
                spatialQuery.setSpatialConstraints( (short) 3,
	                                                false,
	                                                filters);
            }
	        spatialQuery.execute();
	        // Must be set before the call to next, otherwise next would see it false and call
	        // reset again.
	        isInitDone = true;
	        next();	        
		}
        catch(SeException e){
           Exception newExp = SDE2Util.extractSDEError(e);
		   throw newExp;
        }
		finally{
		    double elapsed = (System.currentTimeMillis() - start)/1000.0; 
            GlobalRessources.getInstance().updateStat("stat.arcsde.execute",elapsed);		 
		}
    }

    /**
     * Returns null without a layer. The rename lookup tries the name as given, then lowercase, but
     * not uppercase, and the name is not lowercased first as createRowMetadata does.
     */
    public String getGeoColumn() {
        if(layer == null){
            return null;
        }
        
        String name = layer.getSpatialColumn();
        //remap
        if(columnRenames != null && name != null){
        	if(columnRenames.containsKey(name)){
        		name = columnRenames.getProperty(name);
        	}
        	else if(columnRenames.containsKey(name.toLowerCase())){
        		name = columnRenames.getProperty(name.toLowerCase());
        	}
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
     * Changes the where clause of the shared sqlConstruct; it applies when reset next builds the
     * query.
     */
    public void setFilter(String filter){
        sqlConstruct.setWhere(filter);
    }
}
