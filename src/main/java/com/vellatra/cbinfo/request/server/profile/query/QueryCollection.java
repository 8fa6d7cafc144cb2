/*
 * Keeps queries in two separate tables, spatial queries and multiselects, chosen by the type
 * constants SPATIALQUERY and MULTISELECT. addQuery, getQuery and createQueryEnumeration pick the
 * table with the same switch and throw for any other type. Names are lowercased on both storing
 * and lookup, so lookups ignore case. remove empties the collection for good.
 */
package com.vellatra.cbinfo.request.server.profile.query;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class for holding a collection of querys
 */
public class QueryCollection {

    public static final int SPATIALQUERY = 1;
    public static final int MULTISELECT = 2;

	/**
	 * Keys are lowercased query names; values are Query objects.
	 */
	private Hashtable spatialQueries = new Hashtable();
	private Hashtable multiselects = new Hashtable();
   
    public QueryCollection() {
    }

    /**
     * After this call both tables are null, so any later add, get or enumeration throws
     * NullPointerException.
     */
    public void remove() {
        if (spatialQueries!=null) {
            spatialQueries.clear();
            spatialQueries = null;
        }

        if (multiselects!=null) {
            multiselects.clear();
            multiselects = null;
       }
    }

    /**
	 * 
	 * @param type
	 * @param query
	 * @throws Exception
	 */
	public void addQuery(int type, Query query) throws Exception {
        
        switch (type) {
            case SPATIALQUERY: 
                // A query whose lowercased name is already present replaces the earlier one, so
                // "Parcel" replaces "parcel".
                spatialQueries.put(query.getName().toLowerCase(), query);
                break;
            case MULTISELECT: 
                multiselects.put(query.getName().toLowerCase(), query);
                break;
            default: 
                throw new Exception( "Querytype '" + type + "' not reconized.");
        }
    }
    
    /**
	 * 
	 * @param type
	 * @param name
	 * @throws Exception
	 */
	public Query getQuery(int type, String name) throws Exception {
        
        // Lowercased to match how addQuery stored the key; a missing name returns null, and a null
        // name throws NullPointerException.
        name = name.toLowerCase();
        
        switch (type) {
            case SPATIALQUERY: 
                return (Query)spatialQueries.get(name);
            case MULTISELECT: 
                return (Query)multiselects.get(name);
            default: 
                throw new Exception("Querytype '" + type + "' not reconized.");
        }
    }

	/**
	 * 
	 * @param type
	 * @return the queries of the given type
	 * @throws Exception
	 */
	public Enumeration createQueryEnumeration(int type) throws Exception {
        
        switch (type) {
            case SPATIALQUERY: 
                // Hashtable gives its values in no defined order, not in insertion order.
                return spatialQueries.elements();
            case MULTISELECT: 
                return multiselects.elements();
            default: 
                throw new Exception("Querytype '" + type + "' not reconized.");
        }
    }
    

} //klasse
