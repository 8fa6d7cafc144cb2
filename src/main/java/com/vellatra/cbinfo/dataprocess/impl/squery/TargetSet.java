/*
 * Builds the list of target Inputs for a spatial query from a targetset element, which is either
 * looked up by name in the whole document or given directly. Set-level attributes are read once
 * and passed to Input.create as defaults that each target's own attributes can override. Targets
 * without an SRS get the global default. getCount and getInput expose the list, and remove, also
 * called from finalize, releases every target.
 */
package com.vellatra.cbinfo.dataprocess.impl.squery;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** A set of targets used as input for SpatialQuery instances
 */
public class TargetSet implements TargetSetInterface {
	private static final String MAXRESULT = "maxresult";
	private static final String MINRESULT = "minresult";
	private static final String TARGET = "target";
	private static final String EXCEPTIONONMAXRESULT = "exceptiononmaxresult";
	private static final String EXCEPTIONONERROR = "exceptiononerror";
	private static final String VALIDATETARGET = "validatetarget";
	private static final String EXTENT = "extent";
	private static final String EXTENTBUFFER = "extentbuffer";
	private static final String BUFFER = "buffer";
	private Input[] targets=null;
	private String targetSetName = "";
	private String targetSetFilename = null;
	private boolean targetOwner = true;
	private boolean exceptionOnMaxResult = false;
	private boolean exceptionOnError = false;
	private boolean validateTarget = false;
	private String extent = null;
	private double extentBuffer=0;
	private double buffer=0;
	/**
	 * -1 means the set gave no limit. These two values are stored for callers and are not passed
	 * on to the targets.
	 */
	private int maxResult=-1;
	private int minResult=-1;
	
	public String getTargetSetName() {
		return targetSetName; 
	}
	
	/** TargetSet
	 * @param targetSetName If target set name is not set, xmlConfig itself is used as the target set element
	 * @param xmlConfig 
	 * @throws Exception
	 */
	public TargetSet(String targetSetFilename, String targetSetName, Node xmlConfig) throws Exception {
		NodeList nl=null;
		this.targetSetFilename = targetSetFilename;
		
		/* Get targetset element */
		Node targetSetConfig = null;
		// The leading // searches from the document root, not just under xmlConfig, and it skips
		// any targetset whose parent is a spatialquery element.
		if(targetSetName!=null && !targetSetName.trim().equals("")) {
			this.targetSetName = targetSetName;
			targetSetConfig = XMLTools2.getNode(xmlConfig, "//targetset[@name='"+this.targetSetName+"' and name(..)!='spatialquery']");
		}	
		else {
			targetSetConfig = xmlConfig;
		}
		
		/* Create targets */
		nl =  XMLTools2.getNodeList(targetSetConfig, TARGET);
		// A set with no target element is rejected at the end rather than producing an empty list.
		if(nl!=null && nl.getLength()>0) {
			exceptionOnError = StringUtil.isTrue(XMLTools2.getAttribute(targetSetConfig, EXCEPTIONONERROR));	
			exceptionOnMaxResult = StringUtil.isTrue(XMLTools2.getAttribute(targetSetConfig, EXCEPTIONONMAXRESULT));
			validateTarget=StringUtil.isTrue(XMLTools2.getAttribute(targetSetConfig, VALIDATETARGET));
			String maxResultStr = XMLTools2.getAttribute(targetSetConfig, MAXRESULT);
			if(maxResultStr!=null && !maxResultStr.equals("")) {
				maxResult = Integer.parseInt(maxResultStr);
			}
			
			String minResultStr = XMLTools2.getAttribute(targetSetConfig, MINRESULT);
			if(minResultStr!=null && !minResultStr.equals("")) {
				minResult = Integer.parseInt(minResultStr);
			}
			extent=XMLTools2.getAttribute(targetSetConfig, EXTENT);
			// A blank extent is treated as missing, so targets never receive an empty string.
			if(extent!=null && extent.equals("")) {
				extent = null;
			}
			
			String extentBufferStr = XMLTools2.getAttribute(targetSetConfig, EXTENTBUFFER);
			if(extentBufferStr!=null && !extentBufferStr.equals("")) {
				extentBuffer = Double.parseDouble(extentBufferStr);
			}

			
			String bufferStr = XMLTools2.getAttribute(targetSetConfig, BUFFER);
			if(bufferStr!=null && !bufferStr.equals("")) {
				buffer = Double.parseDouble(bufferStr);
			}
			
			targets = new Input[nl.getLength()]; 
			for(int i=0; i<nl.getLength(); i++) {
				Node n = nl.item(i);
				try {
					// The 1-based number gives unnamed targets names such as Target 1 and Target
					// 2; the set's values are defaults only, replaced by any matching attribute on
					// the target.
					targets[i] = Input.create(n, i+1, exceptionOnError, exceptionOnMaxResult, validateTarget, extent, extentBuffer, buffer);
					/* Use default SRS */
					if(targets[i].getSrs(null)==null) {
						// getSrs(null) skips any datasource lookup, so only the srs attribute is
						// checked here. A datasource target without one still gets this default
						// stored, yet a later getSrs with a manager prefers the datasource's own
						// SRS.
						targets[i].setSrs(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs"));
					}
				}
				catch(Exception e) {
					// Only the cause's message and stack trace carry over, not the cause itself;
					// the reported target number is 1-based.
					Exception newE = new Exception("Error in targetset '"+this.targetSetName+"' target no "+(i+1)+". "+e.getMessage());
					newE.setStackTrace(e.getStackTrace());
					throw newE;
				}
			}
		}
		else {
			throw new Exception("No targets");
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

	
	public int getCount() {
		// Returns 0 once remove has run.
		if(targets==null) return 0;
		return targets.length;
	}
	
	
	
	/**
	 * index must lie between 0 and getCount()-1, and remove must not have run, because the array
	 * is read without checks.
	 */
	public Input getInput(int index) {
		return targets[index];
	}

	/** 
	 * Remove this object and release memory used
	 * @throws Exception
	 */
	public void remove() throws Exception {
		// targetOwner is never cleared in this class, so each target is removed. Nulling the array
		// makes a later call, such as the one from finalize, do nothing.
		for(int i=0; targets!=null && i<targets.length; i++) {
			if(targetOwner)
				targets[i].remove();
			targets[i]=null;
		}
		targets = null;
	}

	public String getTargetSetFilename() {
		return targetSetFilename;
	}

	/**
	 * @param targetSetFilename The targetSetFilename to set.
	 */
	public void setTargetSetFilename(String targetSetFilename) {
		this.targetSetFilename = targetSetFilename;
	}
	
	public int getMaxResult() {
		return maxResult;
	}

	/**
	 * @param maxResult The maxResult to set.
	 */
	public void setMaxResult(int maxResult) {
		this.maxResult = maxResult;
	}

	public int getMinResult() {
		return minResult;
	}

	/**
	 * @param minResult The minResult to set.
	 */
	public void setMinResult(int minResult) {
		this.minResult = minResult;
	}

	public String getExtent() {
		return extent;
	}

	public double getExtentBuffer() {
		return extentBuffer;
	}
	
	
}
