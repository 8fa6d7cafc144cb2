/*
 * Wraps a Transformer so that coordinate lists held in strings can be reprojected. A string is
 * split into numbers on whitespace or any configured separator character. The numbers are
 * transformed in place as 2D or 3D points, and the result is joined back into one string. The
 * separators also choose the output joiner: a space unless exactly one separator is set.
 */
package com.vellatra.cbinfo.transformation;

import java.util.Vector;

public class StringAdapter {
    private Transformer transformer=null;
    /**
     * Each character counts as a separator alongside whitespace; "+" being one means "+410" reads
     * as 410.
     */
    private String separators=";,+";

    public StringAdapter(Transformer transformer) {
        super();
        this.transformer=transformer;
    }
    
    /* (non-Javadoc)
     * @see com.vellatra.cbinfo.transformation.Transformer#setVerbose(boolean)
     */
    public void setVerbose(boolean verbose){
        // Changes the wrapped transformer's own setting, so every other holder of that transformer
        // sees it too.
        transformer.setVerbose(verbose);
    }

    public void setSeparators(String separators) {
        this.separators=separators;
    }
    
    /**
     * Liste af koordinater seperateret af , ; + eller blanke.
     * Eksempel "1000,400 1100,+410"
     * @param points
     * @return
     * @throws Exception
     */
    public String transform2d(String points) throws Exception {

        // "1000,400 1100,+410" parses to 1000, 400, 1100, 410 and is transformed as two points.
        int dimensions=2; 
        double[] d=fromCoordList2Double(points);
        
        transformer.transform(d, dimensions);
        
        points=fromDouble2CoordList(d);
        
        return points;
    }

    /**
     * Liste af koordinater seperateret af , ; + eller blanke.
     * Eksempel "1000,400,100 1100,+410,100"
     * @param points
     * @return
     * @throws Exception
     */
    public String transform3d(String points) throws Exception {

        int dimensions=3;
        
        double[] d=fromCoordList2Double(points);
        
        transformer.transform(d, dimensions);
        
        points=fromDouble2CoordList(d);
        
        return points;
    }
    
    /**
     * Char sequence ;,+ or whitespace
     * @param coordList
     * @return
     */
    private double[] fromCoordList2Double(String coordList) {
        // Runs of separators are skipped before each token, so ";;1,,2 " yields 1 and 2. An empty
        // or all-separator string gives an empty array, and a non-numeric token throws
        // NumberFormatException.
        Vector v=new Vector();


        
        int first=0;
        int last=0;
        int count=0;
        
        while (first<coordList.length()) {
            count++;
            int len=coordList.length();
            char c=coordList.charAt(first);
            while (first<len && isSeparator(c)) { first++;if (first<len)c=coordList.charAt(first); }
            // Trailing separators end the list.
            if (first>=len) break;
            last=first;
            while (last<len&&!isSeparator(c)){
                last++;if (last<len)c=coordList.charAt(last);
            }
            
            String s=coordList.substring(first, last);
            v.add(new Double(s));
            
            // last points at the separator that ended the token, or at the end, so the next scan
            // starts one past it.
            first=last+1;
        }

        double[] d=new double[v.size()];
        for (int i=0;i<v.size();i++) {
            d[i]=((Double)v.get(i)).doubleValue();
        }
        return d;
    }

    private boolean isSeparator(char c) {
        if (Character.isWhitespace(c)) return true;
        return separators.indexOf(c)>-1 ? true:false;
    }
    
    /**
     * Char sequence ;,+ or whitespace
     * @param d
     * @return
     */
    private String fromDouble2CoordList(double[] d) {
        StringBuilder sb=new StringBuilder();
        char sep=' ';
        // With the default three separators the output is space separated, as in "1000.0 400.0"; a
        // single separator such as "," is used as the joiner instead.
        if (separators.length()==1) sep=separators.charAt(0);
        for (int i=0;i<d.length;i++) {
            if (i>0) sb.append(sep);
            sb.append(d[i]);
        }
        return sb.toString();
    }

    
    public static void main(String[] args) throws Exception {
        EPSGTransformer t=new EPSGTransformer("23032","23033","F:\\app\\proj\\bin\\cs2cs.exe","F:\\app\\proj\\nad");
        StringAdapter a=new StringAdapter(t);
        a.setVerbose(true);
        
        // Six values, read as two 3D points.
        String points="1000000, 400000, 0, 1100000, 410000, 0";
        points=a.transform3d(points);
        System.out.println(points);
    }

}
