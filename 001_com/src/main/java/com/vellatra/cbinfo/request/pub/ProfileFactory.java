/*
 * Creates requests for the "profile" handler, choosing an input row layout by operation name
 * compared without regard to case. Six names get an input row: get-profile, reload-profile,
 * get-themes, get-themenames, get-tools and get-queries. Any other name yields a request with no
 * input. The layouts are built per instance in the constructor, and getprofile, reloadprofile,
 * getthemes, gettools and getqueries each hold the single column profile.
 */
package com.vellatra.cbinfo.request.pub;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.RequestFactoryInterface;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class ProfileFactory extends com.vellatra.jdaf.request.pub.RequestFactory implements RequestFactoryInterface
{
    public static String HANDLER_NAME = "profile";
    
    /**
     * Request row metadata
     */
    private RowMetadata 
    rm_getprofile
    ,rm_reloadprofile
    ,rm_getthemes
    ,rm_gettools
    ,rm_createprofile
    ,rm_getqueries
    ;
    
    public ProfileFactory()
    {
        // getprofile and reloadprofile share this column array and differ only by row metadata
        // name.
        ColumnMetadata cm_profile[] = {new ColumnMetadata("profile",5)};
        rm_getprofile = new RowMetadata("getprofile",cm_profile);
        rm_reloadprofile = new RowMetadata("reloadprofile",cm_profile);

        ColumnMetadata cm_createprofile[] = { 
            		 new ColumnMetadata("profile",5)
            		,new ColumnMetadata("profilemodifiers",5)
            		,new ColumnMetadata("modifier",5)
        };
        rm_createprofile = new RowMetadata("createprofile",cm_createprofile);

        // The themes, tools and queries layouts share one array, so a column added here shows up
        // in all three.
        ColumnMetadata cm_getthemes[] = {new ColumnMetadata("profile",5)};
        rm_getthemes = new RowMetadata("getthemes",cm_getthemes);
        rm_gettools = new RowMetadata("gettools",cm_getthemes);
        rm_getqueries = new RowMetadata("getqueries",cm_getthemes);
    }
    
    
    public SimpleRequest createSimpleRequest(String oprName)
    {
        SimpleRequest req = null;
        // A null oprName throws NullPointerException at this first comparison.
        if(oprName.equalsIgnoreCase("get-profile")) {
            req = new SimpleRequest(HANDLER_NAME,oprName);
            req.setInput(rm_getprofile.createRow());
        } else if(oprName.equalsIgnoreCase("reload-profile")) {
            req = new SimpleRequest(HANDLER_NAME,oprName);            
            req.setInput(rm_reloadprofile.createRow());
        } else if(oprName.equalsIgnoreCase("get-themes")) {
            req = new SimpleRequest(HANDLER_NAME,oprName);            
            req.setInput(rm_getthemes.createRow());
        } else if(oprName.equalsIgnoreCase("get-themenames")) {
            req = new SimpleRequest(HANDLER_NAME,oprName);
            req.setInput(rm_getthemes.createRow());
        } else if(oprName.equalsIgnoreCase("get-tools")) {
            req = new SimpleRequest(HANDLER_NAME,oprName);            
            req.setInput(rm_gettools.createRow());
        } else if(oprName.equalsIgnoreCase("get-queries")) {
            req = new SimpleRequest(HANDLER_NAME,oprName);            
            req.setInput(rm_getqueries.createRow());
        } else {
            req = new SimpleRequest(HANDLER_NAME,oprName);
        }
        return req;
    }
}
