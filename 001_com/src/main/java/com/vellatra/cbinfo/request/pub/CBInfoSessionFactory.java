/*
 * Builds jdaf requests for the "session" handler, each carrying one input row laid out by a single
 * row metadata that every instance shares. The first constructor call fills that metadata with 22
 * named, typed columns under a class-wide lock, and later calls find it set and leave it alone.
 * createSimpleRequest pairs the operation name with a row from createsSessionRow. Any instance has
 * already run the constructor, so rm is set by the time either method runs.
 */
package com.vellatra.cbinfo.request.pub;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.RequestFactoryInterface;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class CBInfoSessionFactory extends com.vellatra.jdaf.request.pub.RequestFactory implements RequestFactoryInterface {
    /**
     * Column names used in the session row metadata built by the constructor.
     */
    public static final String USERNAME = "username";
    public static final String SESSIONID = "sessionid";
    public static final String APPLICATIONID = "applicationid";
    public static final String URLPARAM = "urlparam";
    public static final String IPADDR = "ipaddr";
    public static final String TIMESTAMP = "timestamp";
    public static final String TIMESTAMPTYPE = "timestamptype";
    public static final String INVALID = "invalid";
    public static final String EXPIRED = "expired";
    public static final String PROFILE = "profile";
    public static final String PROFILEMODIFIERS = "profilemodifiers";
    public static final String MODIFIER = "modifier";
    public static final String RESULTINGPROFILE = "resultingprofile";
    public static final String INPUTXML = "inputxml";
    public static final String HEADER = "header";
    public static final String DYNAMICLAYERS = "dynamiclayers";
    public static final String IMGWIDTH = "imagewidth";
    public static final String IMGHEIGHT = "imageheight";
    public static final String MAPWIDTH = "mapwidth";
    public static final String MAPHEIGHT = "mapheight";
    public static final String MAPMINX = "mapminx";
    public static final String MAPMINY = "mapminy";
    public static final String ELAPSED = "elapsed";

   
    /**
     * Shared session metadata. It is null until the first constructor run and is written only
     * inside the synchronized block.
     */
    static RowMetadata rm = null;
    
    public CBInfoSessionFactory()
    {
        super();
        // session row metadata is shared by all instances and built once
        synchronized (CBInfoSessionFactory.class) {
        // Checking for null inside the lock means the table is built once, even when several
        // threads create instances at the same time.
        if(rm == null) {
            // The 22 slots are filled by index 0 to 21, so a row's column order follows these
            // indices and not the order of the constants above; USERNAME, for instance, sits at
            // index 20.
            rm = new RowMetadata("session", 22);
            rm.set(0,new ColumnMetadata(SESSIONID, 5));
            rm.set(1,new ColumnMetadata(APPLICATIONID, 5));
            rm.set(2,new ColumnMetadata(URLPARAM, 5));
            rm.set(3,new ColumnMetadata(IPADDR, 5));
            rm.set(4,new ColumnMetadata(TIMESTAMP, 6));
            rm.set(5,new ColumnMetadata(INVALID, 1));
            rm.set(6,new ColumnMetadata(EXPIRED, 1));
            rm.set(7,new ColumnMetadata(PROFILE, 5));
            rm.set(8,new ColumnMetadata(PROFILEMODIFIERS, 5));
            rm.set(9,new ColumnMetadata(MODIFIER, 5));
            rm.set(10,new ColumnMetadata(RESULTINGPROFILE, 5));
            rm.set(11,new ColumnMetadata(INPUTXML, 5));
            rm.set(12,new ColumnMetadata(HEADER, 5));
            rm.set(13,new ColumnMetadata(DYNAMICLAYERS, 5));
            rm.set(14,new ColumnMetadata(IMGWIDTH, 3));
            rm.set(15,new ColumnMetadata(IMGHEIGHT, 3));
            rm.set(16,new ColumnMetadata(MAPWIDTH, 2));
            rm.set(17,new ColumnMetadata(MAPHEIGHT, 2));
            rm.set(18,new ColumnMetadata(MAPMINX, 2));
            rm.set(19,new ColumnMetadata(MAPMINY, 2));
            rm.set(20,new ColumnMetadata(USERNAME, 5));
            rm.set(21,new ColumnMetadata(ELAPSED, 4));
        }
        }
    }
   
    /**
     * The row comes from the shared session metadata, so its columns follow the constructor's
     * index table.
     */
    public Row createsSessionRow()
    {
        return rm.createRow();
    }
       
    /**
     * Every operation name gets the same session row layout, and the name is not checked here.
     */
    public SimpleRequest createSimpleRequest(String oprName)
    {
        SimpleRequest req = new SimpleRequest("session",oprName);
        req.setInput(createsSessionRow());
        return req;
    }
}
