/*
 * Creates requests for the "map" handler in which every operation, whatever its name, gets an
 * input row of the "render" layout with the columns exe, map, template and profile. The layout is
 * built once per instance in the constructor and reused for each request.
 */
package com.vellatra.cbinfo.request.pub;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.RequestFactoryInterface;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class MapFactory extends com.vellatra.jdaf.request.pub.RequestFactory implements RequestFactoryInterface
{
    /**
     * HANDLER_NAME and the MAP column name share the value "map" but are separate: one names the
     * handler, the other a column.
     */
    public static String HANDLER_NAME = "map";
    public static final String EXE = "exe";
    public static final String MAP = "map";
    public static final String TEMPLATE = "template";
    public static final String PROFILE = "profile";
    private RowMetadata rm_render;
    
    public MapFactory()
    {
        ColumnMetadata cm_render[] = {
                new ColumnMetadata(EXE,5)
                ,new ColumnMetadata(MAP,5)
                ,new ColumnMetadata(TEMPLATE,5)
                ,new ColumnMetadata(PROFILE,5)
        };
        rm_render = new RowMetadata("render",cm_render);
    }

    public SimpleRequest createSimpleRequest(String oprName)
    {
        SimpleRequest req = null;
        
        req = new SimpleRequest(HANDLER_NAME, oprName);
        req.setInput(rm_render.createRow());
        return req;
    }
}
