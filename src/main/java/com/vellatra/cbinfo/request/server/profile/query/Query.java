/*
 * Reads one query definition from a DOM element. It resolves each setting by falling back from the
 * element's attributes to the default passed in by the caller. The query and target set file names
 * are turned into full paths with FileNames.getXmlFilename, using the "cbinfo.queries.dir"
 * parameter, the element's dir and module attributes and the "queries" folder. Only name and the
 * query element name are required; any other setting may end up null.
 */
package com.vellatra.cbinfo.request.server.profile.query;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;

import org.w3c.dom.Node;

/**
 * 
 * Definition of a query with its query file, target set and result layout.
 * 
 */
public class Query {

	private static final String QUERY = "query";
    private static final String QUERIES = "queries";
    private static final String MODULE = "module";
    private static final String NAME = "name";
    private static final String QUERYFILE = "queryfile";
    private static final String SPATIALQUERYFILE = "spatialqueryfile";
    private static final String TARGETSETNAME = "targetsetname";
    private static final String DIR = "dir";
    private static final String FILE = "file";
    private static final String TARGETSETFILE = "targetsetfile";
    private static final String TARGETSET = "targetset";
    private static final String RESULTLAYOUT = "resultlayout";
    
    private String name = null;
    private String queryName = null;
    private String queryFilename = null;
    private String targetsetFilename = null;
    private String targetsetName = null;
    private String resultLayout = null;
    
    /**
     * Passed to getAttribute to choose between required and optional attributes.
     */
    private static final boolean VALIDATE = true;
    private static final boolean NOVALIDATE = false;

    /**
	 * Creates a new instance of Query
	 */
	public Query(Node n, String defaultSpatialQueryFile, String defaultTargetsetFile, String defaultTargetset,
            String defaultResultLayout) 
            throws Exception 
    {
        CBInfoParam params = GlobalRessources.getInstance().getCBInfoParam();
        
        // Required, so a missing or empty name throws "name attribute missing in query".
        name = getAttribute(n, NAME, VALIDATE, null);
        
        resultLayout = getAttribute(n, RESULTLAYOUT, NOVALIDATE, null);
        if (resultLayout == null || resultLayout.equals(""))
            resultLayout = defaultResultLayout;
        
        String moduleName = getAttribute(n, MODULE, NOVALIDATE, null);
        
        String dir = getAttribute(n, DIR, NOVALIDATE, null);
        
        //If no query file is given on the element, the default spatial query file is used
        
        queryFilename = getAttribute(n, QUERYFILE, NOVALIDATE, null);
        // Tried in order: queryfile, spatialqueryfile, file, then the caller's default; the first
        // non-empty one wins.
        if (queryFilename == null || queryFilename.equals(""))
            queryFilename = getAttribute(n, SPATIALQUERYFILE , NOVALIDATE, null);
        if (queryFilename == null || queryFilename.equals(""))
            queryFilename = getAttribute(n, FILE , NOVALIDATE, null);
        if (queryFilename == null || queryFilename.equals(""))
            queryFilename = defaultSpatialQueryFile;
        // A file name is resolved to a path only when one was found; otherwise queryFilename stays
        // null or "".
        if (queryFilename != null && !queryFilename.equals(""))
            queryFilename = FileNames.getXmlFilename(
                    params, "cbinfo." + QUERIES + "." + DIR, dir,  
                    GlobalRessources.getInstance().getModuleManager(), moduleName, QUERIES, queryFilename);
       
        queryName = getAttribute(n, QUERY, NOVALIDATE, null);
        // Falls back to the "element" attribute, which is required here, so a definition with
        // neither attribute throws.
        if (queryName==null || queryName.equals(""))
            queryName = getAttribute(n, "element", VALIDATE, null);
       
        
        //If no target set file is given on the element, the default target set file is used
        targetsetFilename = getAttribute(n, TARGETSETFILE, NOVALIDATE, null);
        if (targetsetFilename == null || targetsetFilename.equals(""))
            targetsetFilename = defaultTargetsetFile;
        // Resolved with the same directory and module as the query file, so both files are looked
        // up in the same place.
        if (targetsetFilename != null && !targetsetFilename.equals(""))
            targetsetFilename = FileNames.getXmlFilename(
                    params, "cbinfo." + QUERIES + "." + DIR, dir,  
                    GlobalRessources.getInstance().getModuleManager(), moduleName, QUERIES, targetsetFilename);


        targetsetName = getAttribute(n, TARGETSETNAME, NOVALIDATE, null);
        // Tried in order: targetsetname, targetset, then defaultTargetset.
        if (targetsetName == null || targetsetName.equals(""))
            targetsetName = getAttribute(n, TARGETSET, NOVALIDATE, null);
        if (targetsetName == null || targetsetName.equals(""))
            targetsetName = defaultTargetset;


    } //constructor
    
    /**
     * Returns the raw attribute value; when validate is true, a missing or empty value throws, and
     * a non-null list must also contain the value.
     */
    private String getAttribute(Node n, String attrName, boolean validate, String list) throws Exception {
        String attr = XMLTools2.getAttribute(n, attrName);
        if (validate && (attr == null || attr.equals("")))
           throw new Exception(attrName + " attribute missing in " + QUERY); 
        // The list check is a case-insensitive substring test, so "LEFT" passes for the list
        // "top-left,top-right". Every call in this class passes null as list, so this check does
        // not run.
        if (validate && list != null && list.toLowerCase().indexOf(attr.toLowerCase()) < 0)
           throw new Exception("'" + attr + "' is not a valid value for attribute '" + attrName + "'"); 
        
        return attr;
    }

	/**
	 * 
	 * @return Query name
	 */
	public String getQueryName() {
		return queryName;
	}
    
    /**
	 * 
	 * @return Name of the query
	 */
	public String getName() {
		return name;
	}

    /**
	 * 
	 * @return Name of the query file
	 */
	public String getQueryFilename() {
		return queryFilename;
	}

    /**
	 * 
	 * @return Name of the targetsetfile
	 */
	public String getTargetsetFilename() {
		return targetsetFilename;
	}


    /**
	 * 
	 * @param targetsetFilename
	 */
	public void setTargetsetFilename(String targetsetFilename) {
		this.targetsetFilename = targetsetFilename;
	}
    /**
	 * 
	 * @return Name of the target set 
	 */
	public String getTargetsetName() {
		return targetsetName;
	}

    /**
	 * 
	 * @param targetsetName
	 */
	public void setTargetsetName(String targetsetName) {
		this.targetsetName = targetsetName;
	}
    

    /**
	 * 
	 * @return Name of the result layout 
	 */
	public String getResultLayout() {
		return resultLayout;
	}
    


} //class
