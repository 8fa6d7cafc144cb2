/*
 * Ranks GPX waypoint child element names so that sorting puts them in schema order, and tells
 * which column names are such elements.
 */
package com.vellatra.cbinfo.datasource.util;

import java.util.Comparator;
import java.util.HashMap;

class GPXWayPointType implements Comparator{
	private final long serialVersionUID = 3545235830001250866L;
	/**
	 * Maps element names to ranks from ele as 1 to extensions as 19.
	 */
	private HashMap map = new HashMap();
	
	public GPXWayPointType(){
		map.put("ele",new Integer(1));
		map.put("time",new Integer(2));
		map.put("magvar",new Integer(3));
		map.put("geoidheight",new Integer(4));
		map.put("name",new Integer(5));
		map.put("cmt",new Integer(6));
		map.put("desc",new Integer(7));
		map.put("src",new Integer(8));
		map.put("link",new Integer(9));
		map.put("sym",new Integer(10));
		map.put("type",new Integer(11));
		map.put("fix",new Integer(12));
		map.put("sat",new Integer(13));
		map.put("hdop",new Integer(14));
		map.put("vdop",new Integer(15));
		map.put("pdop",new Integer(16));
		map.put("ageofdgpsdata",new Integer(17));
		map.put("dgpsid",new Integer(18));
		map.put("extensions",new Integer(19));
	}
	
	/**
	 * Both arguments must be names in the map, since an unknown name has no rank; GPX conversion
	 * only passes names that passed isNodeValid.
	 */
	public int compare(Object o1, Object o2){
		int i1 = ((Integer)map.get(o1.toString())).intValue();
		int i2 = ((Integer)map.get(o2.toString())).intValue();
		if(i1 < i2){
			return -1;
		}
		else if(i1 > i2){
			return 1;
		}
		else{
			return 0;
		}
	}
	
	/**
	 * Matching is case-sensitive, so "name" is valid but "Name" is not.
	 */
	public boolean isNodeValid(String name){
		return map.containsKey(name);
	}
}
