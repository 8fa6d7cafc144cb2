/*
 * Converts 2D coordinates in place between UTM zones 32/33 and the Danish local systems by
 * evaluating complex polynomials with fixed coefficients. The constructor normalises both system
 * names, transform(double[], int) picks one private conversion from the (from, to) pair and
 * applies it to each x,y pair, and transform(Geometry) sends each JTS coordinate through that
 * method one point at a time. Identical names leave the data unchanged, and any other unsupported
 * pair throws IllegalArgumentException.
 */
package com.vellatra.cbinfo.transformation;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

/**
 * 
 * Transformations between UTM and Danish projection systems.
 * 
 */
public class KMDTransformer implements Transformer {
    /**
     * Names accepted as fromCS/toCS. They are matched case-insensitively against the trimmed,
     * lowercased constructor arguments, so " UTM32 " selects the same conversion as "utm32".
     */
    public static final String UTM32 = "utm32"; // Universal Transverse Mercator
    public static final String UTM33 = "utm33"; // Universal Transverse Mercator
    public static final String S34S = "s34s"; // Sjaelland
    public static final String S34J = "s34j"; // Jylland
    public static final String S45B = "s45b"; // Bornholm
    
    private String fromCS = null;
    private String toCS = null;
    
	private boolean verbose = false;
    
    /**
     * Both arguments must be non-null, because trim() is called on them directly.
     */
    public KMDTransformer(String fromCS, String toCS) {
    	this.fromCS = fromCS.trim().toLowerCase();
    	this.toCS = toCS.trim().toLowerCase();
    }
    
    /**
     * 
     * @param verbose If true do extra printing.
     */
    public void setVerbose(boolean verbose) {
    	this.verbose = verbose;
    }
    
    /**
     *
     * @param g JTS Geometry. Will replace coordinates in original geometry
     */
	public void transform(Geometry g) throws Exception {
		// Only x and y are converted and any z value is left as it was. Each point goes through a
		// two-element array, so the dimension check in the array method always passes.
		// geometryChanged() tells JTS that the coordinates were edited in place, so cached state
		// such as the envelope is recomputed.
		Coordinate[] c = g.getCoordinates();
		for (int h = 0; c != null && h < c.length; h++) {
			double[] cc = new double[2];
			cc[0] = c[h].x;
			cc[1] = c[h].y;
			transform(cc, 2);
			c[h].x = cc[0];
			c[h].y = cc[1];
		}
		g.geometryChanged();
	}
	
    /**
     * Transform using a Java implementation.
     * @param coord double array coordinates. In X, Y. Repeat for each point.
     * @param dimensions number of coordinates pr. point (must be 2)
     */
    public void transform(double[] coord, int dimensions) throws Exception {
    	if (dimensions != 2) {
    		throw new IllegalArgumentException("Only dimension 2 is allowed");
    	}
    	// Equal names return before any other check, so even two unknown names such as "foo" and
    	// "foo" succeed without changing anything.
    	if (toCS.equalsIgnoreCase(fromCS)) {
    		// NOP
    	} else if (fromCS.equalsIgnoreCase(UTM32)) {
    		if (toCS.equalsIgnoreCase(S34J)) {
    			// Steps two values at a time. An odd-length array makes the last call read
    			// coord[i+1] past the end and throw ArrayIndexOutOfBoundsException.
    			for (int i=0; i < coord.length; i=i+2) {
    				utm32_s34j(coord, i, i+1);
    			}
    		} else if (toCS.equalsIgnoreCase(S34S)) {
    			for (int i=0; i < coord.length; i=i+2) {
    				utm32_s34s(coord, i, i+1);
    			}
    		} else {
    			throw new IllegalArgumentException("Transformation from " + fromCS + " to " + toCS + " not supported");
    		}
    	} else if (fromCS.equalsIgnoreCase(UTM33)) {
    		if (toCS.equalsIgnoreCase(S45B)) {
    			for (int i=0; i < coord.length; i=i+2) {
    				utm33_s45b(coord, i, i+1);
    			}
    		} else {
    			throw new IllegalArgumentException("Transformation from " + fromCS + " to " + toCS + " not supported");
    		}
    	} else if (fromCS.equalsIgnoreCase(S34J)) {
    		if (toCS.equalsIgnoreCase(UTM32)) {
    			for (int i=0; i < coord.length; i=i+2) {
    				s34j_utm32(coord, i, i+1);
    			}
    		} else {
    			throw new IllegalArgumentException("Transformation from " + fromCS + " to " + toCS + " not supported");
    		}
    	} else if (fromCS.equalsIgnoreCase(S34S)) {
    		if (toCS.equalsIgnoreCase(UTM32)) {
    			for (int i=0; i < coord.length; i=i+2) {
    				s34s_utm32(coord, i, i+1);
    			}
    		} else {
    			throw new IllegalArgumentException("Transformation from " + fromCS + " to " + toCS + " not supported");
    		}
    	} else if (fromCS.equalsIgnoreCase(S45B)) {
    		if (toCS.equalsIgnoreCase(UTM33)) {
    			for (int i=0; i < coord.length; i=i+2) {
    				s45b_utm33(coord, i, i+1);
    			}
    		} else {
    			throw new IllegalArgumentException("Transformation from " + fromCS + " to " + toCS + " not supported");
    		}
    	} else {
    		throw new IllegalArgumentException("Transformation from " + fromCS + " to " + toCS + " not supported");
    	}
    }
    
	/**
	 * Moves the point to a local origin 200000,200000 and forms the complex number zz + i*xz, with
	 * x negated. It then evaluates sum of (T[h] + i*I[h]) * w^h. Example: input 200000,200000
	 * gives w=0, so x becomes I[0]=595335.58288 and y becomes T[0]=6232935.0512.
	 */
	private void s34j_utm32(double[] coord,int x,int y)
	{
	    double re=0,iz=0;
	    double T[] = new double[4];
	    double I[] = new double[4];
	    T[0]=6.2329350512E6;
	    T[1]=0.99950870832;
	    T[2]=-2.27324697E-11;
	    T[3]=2.6264691305E-17;
	    I[0]= 595335.58288;
	    I[1]=-0.019984265541;
	    I[2]=-3.3921905837E-10;
	    I[3]=9.4810550416E-17;
	
	    double xz=-(coord[x] - 200000.0);  // -> This is the real n-coordinate
	    double zz=coord[y] - 200000.0;     // -> This is the real e-coordinate
	
	    // Complex polynomial evaluated by Horner's scheme, highest order first
	    for (int h=3;h>=0;h--)
	    {
	        // One Horner step for complex numbers: (re + i*iz) = (re + i*iz)*(zz + i*xz) + (T[h] +
	        // i*I[h]). z holds the new real part so that the old re is still available when iz is
	        // computed.
	        double z = re*zz-iz*xz+T[h];
	        iz = re*xz+iz*zz+I[h];
	        re = z;
	    }
	    
	    // The imaginary part becomes the output x and the real part becomes the output y.
	    coord[x]=iz;
	    coord[y]=re;
	
	}
	
	private void s34s_utm32(double[] coord,int x,int y)
	{
	    double re=0,iz=0;
	    double T[] = new double[4];
	    double I[] = new double[4];
	    T[0]=6.2329356122E6;
	    T[1]=0.9994550822;
	    T[2]=-7.3897597436E-11;
	    T[3]=-5.2080308192E-17;
	    I[0]=595335.3482;
	    I[1]=-0.019979251874;
	    I[2]=-2.0717946709E-9;
	    I[3]=2.5703781294E-16;
	
	    double xz=-(coord[x] - 200000.0);  // -> This is the real n-coordinate
	    double zz=coord[y] - 200000.0; // -> This is the real e-coordinate
	
	    for (int h=3;h>=0;h--)
	    {
	        double z = re*zz-iz*xz+T[h];
	        iz = re*xz+iz*zz+I[h];
	        re = z;
	    }
	    
	    coord[y]=re;
	    coord[x]=iz; 
	   
	}

	/**
	 * Uses the same scheme as s34j_utm32, but with a local origin of 50000 and eight coefficients,
	 * so the loop starts at h=7.
	 */
	private void s45b_utm33(double[] coord,int x,int y)
	{
	    double re=0,iz=0;
	    double T[] = new double[8];
	    double I[] = new double[8];
	    
	    T[0]=6.1074273382E6;
	    T[1]=0.99959968336; 
	    T[2]=1.2072957024E-10;
	    T[3]=-9.459344988E-15; 
	    T[4]=6.5994864072E-19; 
	    T[5]=2.4410466467E-23;
	    T[6]=-2.8946629725E-27;
	    T[7]=8.0282195772E-32;
	
	    I[0]= 493007.25696;
	    I[1]= 0.0014686762273; 
	    I[2]= 5.4905973626E-10;
	    I[3]=  2.151083324E-15;
	    I[4]=-1.0163477904E-18;
	    I[5]=4.4726583308E-23;
	    I[6]=-1.1066966998E-27;
	    I[7]=-5.8658108998E-34;
	
	    double xz=-(coord[x] - 50000.0);  // -> This is the real n-coordinate
	    double zz=coord[y] - 50000.0; // -> This is the real e-coordinate
	
	    for (int h=7;h>=0;h--)
	    {
	        double z = re*zz-iz*xz+T[h];
	        iz = re*xz+iz*zz+I[h];
	        re = z;
	    }
	    
	    coord[x]=iz;
	    coord[y]=re;
	
	}

	/**
	 * Works the other way round from s34j_utm32. It subtracts a UTM origin, builds the complex
	 * number nm + i*em, and negates the imaginary result to get x. Example: input 530000,6231000
	 * gives em=nm=0, so x becomes -I[0]=265381.72775 and y becomes T[0]=199371.14647.
	 */
	private void utm32_s34j(double[] coord,int x,int y)
	{
	    double re=0,iz=0;
	    double T[] = new double[4];
	    double I[] = new double[4];
	
	    T[0]=199371.14647;
	    T[1]=1.0001365021;
	    T[2]=-1.648605326E-11;
	    T[3]=-1.8877421278E-17;
	    I[0]=-265381.72775;
	    I[1]=0.019995520454;
	    I[2]=3.4452862838E-10;
	    I[3]=-9.6740792784E-17;
	
		double em=coord[x] - 530000.0;
		double nm=coord[y] - 6231000.0;
	
	    for (int h=3;h>=0;h--)
	    {
	        double z = re*nm-iz*em+T[h];
	        iz = re*em+iz*nm+I[h];
	        re = z;
	    }
	
	    coord[x]=-iz;
	    coord[y]=re;
	
	}

	/**
	 * Same scheme as utm32_s34j, using the origin 678000,6131000 and its own coefficients.
	 */
	private void utm32_s34s(double[] coord,int x,int y)
	{
	    double re=0,iz=0;
	    double T[] = new double[4];
	    double I[] = new double[4];
	
	    T[0]=96432.190004;
	    T[1]=0.99980074884;
	    T[2]=-7.207782018E-12;
	    T[3]=6.2510854612E-17;
	    I[0]=-119353.22229;
	    I[1]=0.019555849611;
	    I[2]=2.1675209626E-9;
	    I[3]=-2.521500272E-16;
	
		double em=coord[x] - 678000.0;
		double nm=coord[y] - 6131000.0;
	
	    for (int h=3;h>=0;h--)
	    {
	        double z = re*nm-iz*em+T[h];
	        iz = re*em+iz*nm+I[h];
	        re = z;
	    }
	
	    coord[x]=-iz;
	    coord[y]=re;
	   
	}

	/**
	 * Eight-term version of utm32_s34j, using the origin 500000,6100000.
	 */
	private void utm33_s45b(double[] coord,int x,int y)
	{
	    double re=0,iz=0;
	    double T[] = new double[8];
	    double I[] = new double[8];
	
	    T[0]=42579.934018; 
	    T[1]=1.0004053319; 
	    T[2]=-7.7039294168E-11;
	    T[3]=4.7640391692E-15;
	    T[4]=1.8259975589E-18;
	    T[5]=-2.072795996E-22;
	    T[6]=7.0257273976E-27;
	    T[7]=-8.0529957628E-32;
	    I[0]=-42993.547686;
	    I[1]=-0.0014643915438;
	    I[2]=-4.7898338026E-10;
	    I[3]=3.7432077762E-14;
	    I[4]=-4.8899686702E-18; 
	    I[5]=2.0540300545E-22;
	    I[6]=-2.9421011013E-27; 
	    I[7]=1.5387577766E-32;

	
	    double em=coord[x] - 500000.0;
	    double nm=coord[y] - 6100000.0;
	
	    for (int h=7;h>=0;h--)
	    {
	        double z = re*nm-iz*em+T[h];
	        iz = re*em+iz*nm+I[h];
	        re = z;
	    }
	    
	    coord[x]=-iz;
	    coord[y]=re;
	
	}

	/**
	 * Converts three points from s34j to utm32 and back with two separate instances, printing each
	 * stage. The last printout can be compared with the first to see the round-trip error of the
	 * paired polynomials.
	 */
	public static void main(String[] args) throws Exception{
		KMDTransformer t1 = new KMDTransformer("s34j","utm32");
		KMDTransformer t2 = new KMDTransformer("utm32","s34j");
		double[] d = {200,200,10000,10000,100000,100000};
		for (int i = 0; i < d.length; i=i+2) {
			System.out.println(d[i]+" "+d[i+1]);
		}
		t1.transform(d, 2);
		for (int i = 0; i < d.length; i=i+2) {
			System.out.println(d[i]+" "+d[i+1]);
		}
		t2.transform(d, 2);
		for (int i = 0; i < d.length; i=i+2) {
			System.out.println(d[i]+" "+d[i+1]);
		}
		
	}
}
