/*
 * Applies a series of Transformers in array order, so each one's output becomes the next one's
 * input. Geometries are processed one coordinate at a time as 2D arrays, while raw arrays are
 * passed whole to each transformer and changed in place. setVerbose is forwarded to every element.
 */
package com.vellatra.cbinfo.transformation;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

public class ChainTransformer implements Transformer {

    /**
     * Kept as given; the array and its elements must be non-null, since every method iterates over
     * it directly.
     */
    private Transformer[] transformer = null;

    public ChainTransformer (Transformer[] transformer) {
        this.transformer = transformer;
    }

    @Override
    public void setVerbose(boolean verbose) {
        for(int i=0;i<transformer.length;i++) {
            transformer[i].setVerbose(verbose);
        }
    }

    @Override
    public void transform(Geometry g) throws Exception {

        // Each point goes through each transformer separately, so with EPSGTransformer 10 points
        // and 2 transformers give 20 external runs; z values are left unchanged.
        Coordinate[] c = g.getCoordinates();
        
        for(int i=0;i<transformer.length;i++) {
            for(int h=0;c!=null && h<c.length;h++) {
                double[] cc = new double[2];
                cc[0] = c[h].x;
                cc[1] = c[h].y;
                transformer[i].transform(cc, 2);
                c[h].x = cc[0];
                c[h].y = cc[1];
            }
        }
        g.geometryChanged();
    }

    @Override
    public void transform(double[] d, int dimension) throws Exception {
        // Each transformer works in place on the same array, so the order of the array decides the
        // order of the conversions.
        for(int i=0;i<transformer.length;i++) {
            transformer[i].transform(d, dimension);
        }
    }
    
    /**
     * Demo: converts two points to the second system and back again, then prints the resulting
     * pairs.
     */
    public static void main (String[] args) throws Exception {
        Transformer[] transformers = new Transformer[2];
        transformers[0] = new EPSGTransformer("23032", "23033", "F:\\app\\proj\\bin\\cs2cs.exe", "F:\\app\\proj\\nad");
        transformers[1] = new EPSGTransformer("23033", "23032", "F:\\app\\proj\\bin\\cs2cs.exe", "F:\\app\\proj\\nad"); 
        
        ChainTransformer chain = new ChainTransformer(transformers);
        chain.setVerbose(true);
        
        double[] d = new double[] {
            1000000,400000, 
            1100000,410000
        };
        
        chain.transform(d,2);
        for(int i=0;i<d.length;i+=2) {
            System.out.println(d[i] + " " + d[i+1]);
        }
        
    }
    
}
