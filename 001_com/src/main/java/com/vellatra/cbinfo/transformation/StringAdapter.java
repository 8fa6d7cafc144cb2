package com.vellatra.cbinfo.transformation;

import java.util.Vector;

/**
 * Adapter for a String coordinate list.
 * 
 * 
 */
public class StringAdapter {
    private Transformer transformer = null;
    /**
     * Whitespace always separates values, in addition to these characters.
     */
    private String separators = ";,+";

    public StringAdapter(Transformer transformer) {
    	this.transformer = transformer;
    }

    /**
     * Forward call to adapted transformer
     * @param verbose
     */
    public void setVerbose(boolean verbose) {
    	transformer.setVerbose(verbose);
    }
    
    /**
     * Separators. Eg. ";,"
     * @param separators to set
     */
    public void setSeparators(String separators) {
    	this.separators = separators;
    }
    
    /**
     * Transform 2d coords String. Coordinates must be ordered in x,y pairs. EG: 800,200,801,201 etc.
     * @param points coords String. 
     * 
     */
    public String transform2d(String points) throws Exception {
    	int dimensions = 2;
    	double[] d = fromCoordList2Double(points);
		transformer.transform(d, dimensions);
    	points = fromDouble2CoordList(d);
    	return points;
    }

    /**
     * Transform 3d coords String. Coordinates must be ordered in x,y,z tripples. EG: 800,200,1000,801,201,1000 etc.
     * @param points coords String. 
     * 
     */
    public String transform3d(String points) throws Exception {
    	// KMDTransformer and NegateXTransformer reject dimensions 3, so this needs a transformer
    	// that accepts it.
    	int dimensions = 3;
    	double[] d = fromCoordList2Double(points);
		transformer.transform(d, dimensions);
    	points = fromDouble2CoordList(d);
    	return points;
    }
    
    /**
     * Generate double array from coordinate list.
     * @param coordList
     * @return
     */
    private double[] fromCoordList2Double(String coordList){
    	
    	Vector v = new Vector();
    	
    	int count = 0;
    	int srt = 0;
    	int last;
    	// Each pass skips leading separators, then reads up to the next separator. "800,200
    	// 801;201" gives [800,200,801,201]. Empty input gives an empty array. Trailing
    	// separators are skipped.
    	while (srt < coordList.length()) {
    		count++;
    		int i=srt, len = coordList.length();
    		char c = coordList.charAt(i);
    		while ((i < len) && isSeparator(c)) {
    			if(++i < len) {
    				c = coordList.charAt(i);
    			}
    		}
    		if (i >= len) {
    			break;
    		}
    		last = i;
    		while (last < len && !isSeparator(c)) {
    			if(++last < len) {
    				c = coordList.charAt(last);
    			}
    		}
    		String s = coordList.substring(i, last);
    		v.add(new Double(s));
    		srt = last+1;
    	}
    	
    	double[] d = new double[v.size()];
        for(int i = 0; i < v.size(); i++) {
        	d[i] = ((Double) v.get(i)).doubleValue();
        }
        return d;
    }
    
    /**
     * Return true if character is a coordinate separator.
     * @param c
     * @return
     */
    private boolean isSeparator(char c) {
    	return Character.isWhitespace(c) || separators.indexOf(c) > -1;
    }
    
    private String fromDouble2CoordList(double[] d) {
    	StringBuffer sb = new StringBuffer();
    	char sep = ' ';	
    	// The separator is used only when exactly one is configured. With the default three,
    	// values are joined by spaces, e.g. "800.0 200.0".
    	if(separators.length() == 1) {
    		sep = separators.charAt(0);
    	}
    	for (int i = 0; i < d.length; i++) {
    		if (i>0 ) {
    			sb.append(sep);
    		}
    		// Values print via Double.toString, so 800 becomes "800.0" and 1e7 becomes "1.0E7";
    		// both parse back with new Double.
    		sb.append(d[i]);
    	}
    	return sb.toString();
    }
    
	public static void main(String[] args) throws Exception {
		EPSGTransformer t = new EPSGTransformer("23032","23033","F:\\app\\proj\\bin\\cs2cs.exe","F:\\app\\proj\\nad");
		StringAdapter a = new StringAdapter(t);
		a.setVerbose(true);
		String points = "1000000, 400000, 0, 1100000, 410000, 0";
		points = a.transform3d(points);
		System.out.println(points);
	}


}
