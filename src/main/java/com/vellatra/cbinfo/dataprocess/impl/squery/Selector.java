package com.vellatra.cbinfo.dataprocess.impl.squery;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;

import org.w3c.dom.Node;

/**
 * Functionality behind the XML element selector.   
 */
public class Selector {
	 private Input input=null;
	 
 	/**
 	 * @param xmlConfig
 	 * @throws Exception
 	 */
 	public Selector (Node xmlConfig) throws Exception {
			try {
				input = Input.create(xmlConfig);
			}
			catch(Exception e) {
				// The message uses the exception's toString, so it includes the exception class
				// name. The original stack trace is kept.
				Exception newE = new Exception("Error in selector. "+e);
				newE.setStackTrace(e.getStackTrace());
				throw newE;
			}
	 }
 	
 	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		try {
			remove();
		} finally {
			super.finalize();
		}
	}

	/**
	 * @param inputRow
	 * @param dm
	 * @return
	 * @throws Exception
	 */
	public Iterator getIterator(Row inputRow, DatasourceManager dm) throws Exception {
		 return input.getIterator(inputRow, dm);
	 }


	/**
	 * Remove this object. Release used memory and close connections.
	 * @throws Exception
	 */
	public void remove() throws Exception {
		// After remove() the input reference is null, so getSrs returns null and setSrs does
		// nothing.
		if(input!=null) {
			input.remove();
			input=null;			
		}
	}


	public String getSrs(DatasourceManager dm) throws Exception {
		if(input != null) {
			return input.getSrs(dm);
		}
		return null;
	}


	public void setSrs(String srs) {
		if(input != null) {
			input.setSrs(srs);
		}
	}

	
}
