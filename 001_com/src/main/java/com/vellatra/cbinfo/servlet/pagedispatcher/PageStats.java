/*
 * Keeps per-page statistics: request and error counts, total and last elapsed time, the last
 * parameter string and exception text, and the last response collection. The add methods
 * accumulate counts and times, while the set methods overwrite them, and the time getters round to
 * four decimal places. Most accessors are synchronized on the instance.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

import com.vellatra.cbinfo.session.server.PCollectionStack;
import com.vellatra.jdaf.pcollection.PCollection;

public class PageStats 
{
	private String  pageName = null;
	private long count = 0;
	private long errorCount = 0;
	private double  elapsedTime  = 0;
	private double  lastTime  = 0;
	private String  lastParm  = "";
	private String lastException = "";
	private long lastTimestamp = 0;
	/**
	 * Holds at most one response collection, because setLastResponse clears it before each push.
	 */
	private PCollectionStack lastResponse = new PCollectionStack();
	
	public PageStats (String pageName) 
	{
		this.pageName = pageName;
		lastResponse.setRowCountExportThreshold(0);
		lastResponse.setSupressMetatdata(true);
	}
	
	protected void finalize() throws Throwable
	{
		try 
		{
			if(lastResponse!=null)
			{
				lastResponse.clear();
				lastResponse = null;
			}
		} 
		finally 
		{
			super.finalize();
		}
	}

	public static synchronized String constructKey(String name)
	{
		// Keys are case-insensitive: "Home" and "HOME" both give "home".
		return name.toLowerCase();
	}
	
	public synchronized String getKey()
	{
		return constructKey(pageName);
	}
	
	public long getCount()	
	{
		return count;
	}
	
	public synchronized void setCount(long count)
	{
		this.count = count;
		// Only setCount and addCount refresh lastTimestamp, so it records the last count change,
		// not the last error or timing update.
		this.lastTimestamp = System.currentTimeMillis();
	}
	
	public synchronized void addCount(long count)
	{
		this.count = this.count + count;
		this.lastTimestamp = System.currentTimeMillis();
	}
	
	public synchronized long getErrorCount()	
	{
		return errorCount;
	}
	
	public synchronized void setErrorCount(long count)
	{
		errorCount = count;
	}
	
	public synchronized void addErrorCount(long count)
	{
		errorCount = errorCount + count;
	}
	
	public synchronized double getElapsedTime()	
	{
		// Four decimals, e.g. 1.23456 gives round(12345.6)=12346, then 1.2346.
		return Math.round((elapsedTime * 10000)) / 10000.0;
	}
	
	public synchronized double getLastTime()	
	{
		return Math.round((lastTime * 10000)) / 10000.0;
	}
	
	public synchronized double getAvgElapsedTime()
	{
		// Average per counted request, e.g. elapsed 3.0 over count 4 gives 0.75; a zero count
		// returns 0.0 instead of dividing.
		if(this.count > 0)
			return Math.round(((elapsedTime / count) * 10000)) / 10000.0;
		else 
			return 0.0;
	}
	
	public synchronized void setElapsedTime(double elapsedTime)
	{
		this.elapsedTime = elapsedTime;
	}
	
	public synchronized void addElapsedTime(double elapsedTime)
	{
		this.elapsedTime = this.elapsedTime + elapsedTime;
		// lastTime keeps only the latest increment, while elapsedTime keeps the running total.
		this.lastTime = elapsedTime;
	}
	
	public synchronized String getPageName()
	{
		return pageName;
	}
	
	public synchronized String getLastParm()
	{
		return lastParm;
	}
	
	public synchronized void setLastParm(String lastParm)
	{
		this.lastParm = lastParm;
	}
	
	public String getLastException() 
	{
		return lastException;
	}

	public void setLastException(String lastException) 
	{
		this.lastException = lastException;
	}
	
	// milliseconds since the epoch
	public long getLastTimestamp() 
	{
		return this.lastTimestamp;
	}

	public synchronized void setLastResponse(PCollection lastResponse) throws Exception
	{
		if(this.lastResponse!=null)
		{
			this.lastResponse.clear();
			// A null argument just leaves the stack empty.
			if(lastResponse!=null)
				this.lastResponse.push(lastResponse);
		}
	}

	public synchronized String getLastResponseFilename() throws Exception 
	{
		if(lastResponse!=null)
			return lastResponse.getFilename(0);
		else
			return null;
	}
	
}
