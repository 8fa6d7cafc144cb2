package com.vellatra.cbinfo.filters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
* Filters requests for WMS tiles.
* 
* This filter filters WMS GetMap requests.
* If the size in pixels of the WMS request is n * 256 x m * 256 in width x height,
* the request is counted as a tiled GetMap request.
* 
* In the filter initialization parameters (web.xml), errorImageFile=<filename>, 
* maxCount=<max_counter_value> and 
* valuePrTWMS=<counter_increment_per_256x256_tile> is set.
*  
* While running, the filter keeps a counter pr. IP client. Each tiled GetMap request
* adds valuePrTWMS per 256 x 256 tile, and the counter decreases by one per elapsed millisecond.
* If the counter of the client exceeds maxCount, the filter 
* responds with the errorImageFile instead of making the WMS request.
* 
* The filter ignores all none tiled WMS requests and returns the normal result of the WMS request.
*
*/

public class WmsTileFilter implements Filter{
	/**
	 * These fields are static, so every instance shares the init values and the counters. Counters
	 * are keyed by remote address, and entries are never removed.
	 */
	static String errorImageFile = null;
	static HashMap<String, IPCounter> ipCounters = new HashMap<String, IPCounter>();
  static long maxCount = 0;
  static long valuePrTWMS = 0;
  
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
  	String ipAddress = null;
    if (req instanceof HttpServletRequest) {
      HttpServletRequest request = (HttpServletRequest) req;
      ipAddress = request.getRemoteAddr();
    }
     
    boolean isTWMS = isTiledWMSRequest(req);
    
    IPCounter ipc = null;
    
    if (isTWMS && ipAddress != null) {
    synchronized (ipCounters) {
    	if (!ipCounters.containsKey(ipAddress)) {
    		ipCounters.put(ipAddress, new IPCounter(0, new Long(System.currentTimeMillis())));
    		System.out.println("WmsTileFilter: ipCounters now contains " + ipCounters.size() + " entries");
    	}
    	ipc = ipCounters.get(ipAddress);
      // Counts 256x256 tiles. A 512x768 request gives 512*768/65536 = 6 tiles.
      int tileFactor = getParUnsignedIntValue("width", req) * getParUnsignedIntValue("height", req) / (256*256);
    	ipc.counter += (valuePrTWMS * tileFactor);
    	// The counter decays by one per millisecond since this client's last tiled request.
    	// Example: valuePrTWMS 1000 and 6 tiles add 6000; 2000 ms elapsed subtract 2000, net
    	// +4000.
    	ipc.counter = ipc.counter - (System.currentTimeMillis() - ipc.lastTimeMillis);
    	if (ipc.counter < 0)
    		ipc.counter = 0;
      //Cap ipc.counter at 2*maxCount
    	if (ipc.counter > 2 * maxCount)
    		ipc.counter = 2 * maxCount;
    	// Updated on every tiled request, blocked ones included, so blocked requests keep adding
    	// to the counter.
    	ipc.lastTimeMillis = System.currentTimeMillis();
    	System.out.println("WmsTileFilter: Counter for IP " + ipAddress + " is now " + ipc.counter);
    }
    }//endif
    
    // Only a counter strictly above maxCount blocks. Non-tiled requests, and requests without a
    // remote address, always pass.
    if (isTiledWMSRequest(req) && ipc != null && ipc.counter > maxCount) {
    	System.out.println("WmsTileFilter: Returning errorImageFile to IP " + ipAddress + ", Time " + (new java.util.Date()).toString());
  	  File imageFile = new File(errorImageFile);
  	  
      InputStream is = new FileInputStream(imageFile);
      try {
    
      // The chain is not called, so the request never reaches the WMS.
      res.setContentType("image/gif");
      OutputStream o = res.getOutputStream();
      byte[] buf = new byte[32768];
      int nRead;
      while ( (nRead=is.read(buf)) != -1 ) {
          o.write(buf, 0, nRead);
      }
      o.flush();
      } finally {
        is.close();
      }
  	
    }else {
    	System.out.println("WmsTileFilter: Returning normal WMS request to IP " + ipAddress + ", Time " + (new java.util.Date()).toString());
    	
      //Normal chaining:
      chain.doFilter(req, res);
    }
  	
  	
  }

  

/**Returns true if the request for WMS Map response images are tiles.
 * Tiles are defined by n * 256 width and m * 256 height.
 * @param req
 * @return true if the request is a tile request, otherwise false.
 */
private boolean isTiledWMSRequest(ServletRequest req) {
  // A missing or non-numeric size is -1. In Java, -1 % 256 is -1, so such a request is not a tile.
  // A size of 0 passes the test but adds 0 tiles.
  int width = getParUnsignedIntValue("width", req);
  int height = getParUnsignedIntValue("height", req);
  String wmsrequest = getParUnsigned("request", req);

  if (wmsrequest == null)
  	return false;
  if (!wmsrequest.equalsIgnoreCase("getmap"))
  	return false;
  if (width % 256 == 0 && height % 256 == 0)
  	return true;
  else
  	return false;			
}//end method isTiledWMSRequest()


/**
 * Parameter names match case-insensitively; the first value of the first matching name is
 * returned.
 */
private String getParUnsigned(String parName, ServletRequest req) {
	Enumeration names = req.getParameterNames();
	while (names.hasMoreElements()) {
		String name = (String)names.nextElement();
		if (name.equalsIgnoreCase(parName)) {
			String[] values = req.getParameterValues(name);
			if (values.length > 0)
				return values[0];
			return null;
		}
	}//endwhile
  return null;			
}//end method getParUnsigned()

/**Returns the value of parameter with name pointed out by param parName.
 * @param parName String with the name of parameter, case insensitive.
 * @param req servlet request with parameters.
 * @return the parameter found, int value, or -1 if not found or not a number.
 */
private int getParUnsignedIntValue(String parName, ServletRequest req) {
	// Stays -1 when the parameter is absent, empty or not an integer.
	int ival = -1;
  String val = getParUnsigned(parName, req);

  if (val != null && val.length() > 0)  
  	try {
  	  ival = Integer.parseInt(val);
  	}catch (Exception e) {
  		//do nothing
  	}
	return ival;
}//end method getParUnsignedIntValue()


	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
    // maxCount and valuePrTWMS stay 0 when unset. A non-numeric value makes Long.parseLong throw
    // from init.
    errorImageFile = config.getInitParameter("errorImageFile");
    
    String tmp = config.getInitParameter("maxCount");
    if (tmp != null && tmp.length() > 0)
    	maxCount = Long.parseLong(tmp); 
    
    tmp = config.getInitParameter("valuePrTWMS");
    if (tmp != null && tmp.length() > 0)
    	valuePrTWMS = Long.parseLong(tmp); 

    System.out.println("WmsTileFilter: errorImageFile=" + errorImageFile + ", maxCount=" + maxCount + 
    		", valuePrTWMS=" + valuePrTWMS);
	}

  public class IPCounter {
  	public long counter;
    public long lastTimeMillis;
    
  	IPCounter(long counter, long milis){
  		this.counter = counter;
  		this.lastTimeMillis = milis;
  	}

  }	
	
  
}//end class WmsTileFilter
