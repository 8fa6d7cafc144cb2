/*
 * Reprojects coordinates between two EPSG codes by running an external transformer program on a
 * temporary file. The array method writes the values one point per line. It builds a command from
 * both codes prefixed with "epsg:" and an optional PROJ_LIB environment, runs it through
 * ProcessRunner and parses standard output back into the same array. The Geometry method feeds x,y
 * pairs through the array method, and the static helper adds a shared cache around that.
 */
package com.vellatra.cbinfo.transformation;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.ProcessRunner;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.io.FileWriter;

public class EPSGTransformer implements Transformer {
	private String fromEPSGCode=null;
	private String projLib=null;
	private String toEPSGCode=null;
	private String transformerExe=null;
    private boolean verbose=false;
    private boolean debug=false;
    
	/**
	 * Verbose and debug start from the global jdaf parameters and can be changed with the setters
	 * before transforming.
	 */
	public EPSGTransformer(String fromEPSGCode,
						   String toEPSGCode,
						   String transformerExe,
                           String projLib) throws Exception {
		super();
		this.fromEPSGCode=fromEPSGCode;
		this.toEPSGCode  =toEPSGCode;
		this.transformerExe=transformerExe;
		this.projLib=projLib;
		verbose=GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.verbose");
        debug=GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.debug");
	}

    /* (non-Javadoc)
     * @see com.vellatra.cbinfo.transformation.Transformer#setVerbose(boolean)
     */
    public void setVerbose(boolean verbose){
        this.verbose=verbose;
    }
    
    public void setDebug(boolean debug){
        this.debug=debug;
    }
    
    
    /* (non-Javadoc)
     * @see com.vellatra.cbinfo.transformation.Transformer#transform(com.vividsolutions.jts.geom.Geometry)
     */
    public void transform(Geometry g) throws Exception {        
        // Only x and y are passed on; any z value of a coordinate is left as it was.
        Coordinate[] c=g.getCoordinates();
        int n=0;
        double[] cc=new double[2*c.length];
        for (int h=0;c!=null&&h<c.length;h++) {
            cc[n++]=c[h].x;
            cc[n++]=c[h].y;
        }
        
        transform(cc,2);
        
        n=0;
        for (int h=0;c!=null&&h<c.length;h++) {
            c[h].x=cc[n++];
            c[h].y=cc[n++];
        }
        
        // Tells the geometry its coordinates were changed in place, so values derived from them,
        // such as its envelope, are recomputed.
        g.geometryChanged();           
    }

    /**
     * Results overwrite coord in place, point after point. Identical codes return before the try
     * block, so no file, process or statistic is produced in that case.
     */
    public void transform(double[] coord, int dimensions) throws Exception {
		long startTime=System.currentTimeMillis();
    	if (dimensions!=2&&dimensions!=3) throw new IllegalArgumentException("Dimension out og range 2-3");

		// Do not transform if from=to
		if (toEPSGCode.equalsIgnoreCase(this.fromEPSGCode)) return;
			
    	File f=null;
    	FileWriter writer=null;
    	ProcessRunner procRun=null;
    	try {
    		
    		f=File.createTempFile("coord",".$$$");
    		f.deleteOnExit();
    		
    		writer=new FileWriter(f);
    		for (int i=0;coord!=null&&i<coord.length;i++) {
    			// A line break follows every dimensions-th value, so {1,2,3,4} with dimensions 2
    			// is written as the lines "1.0 2.0" and "3.0 4.0".
    			if ((i+1)%dimensions==0) writer.write(coord[i]+"\r\n");
    			else writer.write(coord[i]+" ");    			
    		}
    		writer.close();
    		writer=null;
    		
    		String[] env=null;
    		if (this.projLib!=null && !this.projLib.equals("")) {
    			env=new String[1];
    			env[0]="PROJ_LIB="+this.projLib.trim();
    		}
    		
    		
    		// The prefix is stored back in the fields, and the indexOf check keeps later calls
    		// from adding it twice.
    		if (fromEPSGCode.toLowerCase().indexOf("epsg:")<0) fromEPSGCode="epsg:"+fromEPSGCode;
	    	if (toEPSGCode.toLowerCase().indexOf("epsg:")<0) toEPSGCode="epsg:"+toEPSGCode;
	    	
	    	String cmd=transformerExe+
    	   							  " +init="+fromEPSGCode+
								      " +to"+
    			                      " +init="+toEPSGCode+
								      " -f \"%f\" "+
    		                          f.getAbsolutePath();

	    	
	    	procRun=new ProcessRunner();
			procRun.setVerbose(this.verbose);
			procRun.setDebug(this.debug);
			procRun.checkAndSkipOutputContentType(false);
    		int rc=procRun.run(cmd, env);
    		// A positive exit code raises an exception that carries the program's standard error
    		// text.
    		if (rc>0) {
    			throw new Exception ("Error executing '"+cmd+"'. Exitcode "+rc+": "+procRun.getStdErrAsString());
    		}

    		String out=procRun.getStdOutAsString();
			    		 
    		int first=0;
    		int last=0;
    		int coordNumber=0;
			  
    		int count=0;
	    	while (coordNumber<coord.length && first<out.length()) {
	    		count++;
	    		while (first<out.length() && Character.isWhitespace(out.charAt(first))) first++;
	    		last=first;
	    		while (last <out.length() && !Character.isWhitespace(out.charAt(last))) last++;	    		
	    		// Output is read as three values per point; for 2D input every third token is
	    		// skipped, so the tokens x1 y1 z1 x2 y2 z2 fill coord with x1 y1 x2 y2.
	    		if (dimensions==3||count%3!=0) {
	    			String s=out.substring(first, last);
	    			// A "*" token aborts the whole call as a failed reprojection.
	    			if (s!=null && s.trim().equals("*")) throw new Exception ("Can not reproject from "+this.fromEPSGCode+" to "+toEPSGCode);
	    			coord[coordNumber]=Double.parseDouble(s);
	    			coordNumber++;
	    		}
	    		first=last+1;
	    	}
	    	
    	} finally {
    		// The temporary file is removed here on success or failure; deleteOnExit only matters
    		// if this delete does not happen.
    		if (f!=null) f.delete();  
    		if (writer!=null) writer.close(); 
    		if (procRun!=null) procRun.close();
			// Records elapsed seconds as a statistic even when the transformation throws.
			GlobalRessources.getInstance().updateStat("stat.coordinate.transformation",(System.currentTimeMillis()-startTime)/1000.0);
    	}
    }

    
    /**
     * Returns g itself when either code is null or both match; otherwise it returns a transformed
     * clone and leaves g unmodified.
     */
    public static Geometry transform(Geometry g,String fromEpsg, String toEpsg) throws Exception {
    	// Skal den projekteres?
    	if (fromEpsg==null || toEpsg==null || fromEpsg.equalsIgnoreCase(toEpsg)) return g;
    	

    	CBInfoParam param=GlobalRessources.getInstance().getCBInfoParam();
		String exe     =param.getLocalStringValue("cbinfo.transformer.exe");
		String projLib=param.getLocalStringValue("cbinfo.mapserver.projlib");
		Transformer transformer=new EPSGTransformer(fromEpsg,toEpsg,exe,projLib);
		

		// Prøv om vi har objektet i cachen
		Geometry g2=GlobalRessources.getInstance().getTransformationCache().getTransformed(Long.parseLong(fromEpsg),Long.parseLong(toEpsg),g);
		// The cache is keyed by the codes parsed as longs, so codes here must be plain numbers
		// such as "23032".
		if (g2!=null) 
            return g2;
		

		g2=(Geometry)g.clone();
		// Reproject
		transformer.transform(g2);

		if (g2!=null) 
            GlobalRessources.getInstance().getTransformationCache().addTransformed(Long.parseLong(fromEpsg),g,Long.parseLong(toEpsg),g2);
		
		return g2;
    	
    }
      
	public static void main(String[] args) throws Exception {
		EPSGTransformer t=new EPSGTransformer("23032","23033","F:\\app\\proj\\bin\\cs2cs.exe","F:\\app\\proj\\nad");
		t.setVerbose(true);
		double[] d={1000000,40000,1100000,410000,1100000,410000,410000,410000};
		t.transform(d,2);

		for (int i=0;i<d.length;i+=2) {
			System.out.println(d[i]+" "+d[i+1]);
		}
		
	}
	

}
