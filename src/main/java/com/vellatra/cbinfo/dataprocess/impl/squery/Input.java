package com.vellatra.cbinfo.dataprocess.impl.squery;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

/** An abstract input to SpatialQuery process
 */
public abstract class Input {
	private static final String SRS = "srs";
	private static final String DESCRIPTION = "description";
	private static final String DATASOURCE = "datasource";
	private static final String WKT = "wkt";
	private static final String PCOLLECTION = "pcollection";
	private static final String SPATIALQUERY = "spatialquery";
	private static final String EXCEPTIONONMAXRESULT = "exceptiononmaxresult";
	private static final String EXCEPTIONONERROR = "exceptiononerror";
	private static final String MINRESULT = "minresult";
	private static final String MAXRESULT = "maxresult";
	private static final String OUTPUTNAME = "outputname";
	private static final String PRESENTATION = "presentation";
	private static final String METHOD = "method";
	private static final String CONDITION = "condition";
	private static final String THEMECONDITION = "themecondition";
	private static final String NAME = "name";
	private static final String DISPLAYNAME = "displayname";
	private static final String VALIDATETARGET = "validatetarget";
	private static final String EXTENT = "extent";
	private static final String EXTENTBUFFER = "extentbuffer";
	private static final String BUFFER = "buffer";
	private String name=null;
	private String displayname = null;
	private String description = null;
	private String outputName = null;
	private Predicate condition=null;
	private String presentationName=null;
	private String method=null;
	private int maxResult=Integer.MAX_VALUE;
	private int minResult=1;
	private String srs = null;
	private boolean exceptionOnMaxResult=false;
	private boolean exceptionOnError=false;
	private Boolean validateTarget=null;
	private String extent=null;
	private double extentBuffer=0; 
	private double buffer=0; 
	
	
	abstract public Iterator getIterator(Row inputRow, DatasourceManager dm) throws Exception;
	
	/** Free resources from the input process
	 * @throws Exception
	 */
	public abstract void remove() throws Exception;
	
	/** Check condition and return true or false.
	 * The condition and the inputrow must work together. 
	 * @param inputRow
	 * @return
	 * @throws Exception
	 */
	synchronized public boolean conditionTrue(Row inputRow) throws Exception {
		/* If no condition set, return true */
		if(condition==null) return true;
		
		/* Evaluate condition */
		condition.clearValueIndex();
		// Both overloads are synchronized because clearValueIndex and evaluate act on the one
		// shared Predicate and must run as a single step per call.
		return condition.evaluate(new RowAdapter(inputRow));
	}
	
	
	/** Check condition and return true or false.
	 * The condition and the inputrow must work together. 
	 * @param values
	 * @return
	 * @throws Exception
	 */
	synchronized public boolean conditionTrue(ValueInterface values) throws Exception {
		/* If no condition set, return true */
		if(condition==null) return true;
		
		/* Evaluate condition */
		condition.clearValueIndex();
		return condition.evaluate(values);
	}
	
	
	
	
	
	public String getPresentationName() {
		return presentationName;
	}	
	
	/** Get output name
	 */
	public String getOutputName() {
		return outputName;
	}

	/** Set condition. An empty or missing expression evaluates to true.
	 */
	public void setCondition(String expression) throws Exception {
		// A blank or missing expression becomes the predicate "true", so after create() the
		// condition is never null.
		if(expression==null || expression.trim().equals(""))
			expression = "true";
		
		condition = new Predicate(expression);
	}

	public void setMethod(String method) throws Exception {
		this.method = method;
	}

	public String getMethod() throws Exception {
		return method;
	}

	public void setMaxResult(int maxResult) throws Exception {
		this.maxResult = maxResult; 

	}

	public int getMaxResult() throws Exception {
		return maxResult;
	}

	public void setMinResult(int minResult) throws Exception {
		this.minResult = minResult; 
	}

	public int getMinResult() throws Exception {
		return minResult;
	}

	
	public void setExceptionOnMaxResult(boolean exceptionOnMaxResult) throws Exception {
		this.exceptionOnMaxResult = exceptionOnMaxResult;
	}

	public boolean getExceptionOnMaxResult() throws Exception {
		return exceptionOnMaxResult;
	}

	
	public void setExceptionOnError(boolean exceptionOnError) throws Exception {
		this.exceptionOnError = exceptionOnError;
	}

	public boolean getExceptionOnError() throws Exception {
		return exceptionOnError;
	}
	
	
	/** Set presentation name
	 * @param presentationName
	 */
	public void setPresentationName(String presentationName) {
		this.presentationName = presentationName;
	}

	/** Set output name
	 * @param outputName
	 */
	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}
	
	/** Create a new instance of a data source input
	 * @param n XML configuration
	 * @return
	 * @throws Exception
	 */
	static public Input create(Node n) throws TransformerException, Exception{
		// Plain create passes no target number and all set-wide defaults off, so an unnamed input
		// gets an empty name and no extent.
		return create(n, 0, false, false, false, null, 0, 0);
	}
	
	/** Create a new instance of a data source input
	 * @param n XML configuration
	 * @return
	 * @throws Exception
	 */
	static public Input create(Node n, int targetNo, boolean exceptionOnError, boolean exceptionOnMaxResult, boolean validateTarget, String extent, double extentBuffer, double buffer) throws TransformerException, Exception {
		
		/* Get name and display name */
		String name = XMLTools2.getAttribute(n, NAME);
		if(name==null) {
			// Unnamed targets get "Target n" from their 1-based position. With targetNo 0 the name
			// is empty.
			name = targetNo>0 ? ("Target "+targetNo) : ""; 
		}
		String displayname = XMLTools2.getAttribute(n, DISPLAYNAME);
					if(displayname==null)
						displayname = name;
		
		String description = XMLTools2.getAttribute(n, DESCRIPTION);
		if(description==null) description = "";
		
		/* Get common input data */
		String condition = XMLTools2.getAttribute(n, CONDITION);
		String themeCondition = XMLTools2.getAttribute(n, THEMECONDITION);
		String method = XMLTools2.getAttribute(n, METHOD);
		String presentationName = XMLTools2.getAttribute(n, PRESENTATION);
		String outputName = XMLTools2.getAttribute(n, OUTPUTNAME);
		String srs = XMLTools2.getAttribute(n, SRS);
		String s = XMLTools2.getAttribute(n, MAXRESULT);
		int maxResult=Integer.MAX_VALUE;
		if(s!=null && !s.equals(""))
			maxResult=Integer.parseInt(s);
				
		s = XMLTools2.getAttribute(n, MINRESULT);
		// minResult defaults to 0 here, not the field's 1. create() always passes this value to
		// setMinResult.
		int minResult=0;
		if(s!=null && !s.equals(""))
			minResult=Integer.parseInt(s);
		
		// maxresult defaults to Integer.MAX_VALUE, so minresult alone never triggers this.
		// minresult=5 with maxresult=3 throws.
		if(minResult>maxResult)
			throw new Exception("'" + MINRESULT + "' can not be larger than '" + MAXRESULT + "'. "+MINRESULT+"="+minResult+", "+ MAXRESULT + "="+maxResult+".");

		// An attribute on this element overrides the set-wide value passed in, but only when it is
		// present. A missing attribute keeps the caller's value.
		if(XMLTools2.getAttribute(n, EXCEPTIONONERROR)!=null)
			exceptionOnError=StringUtil.isTrue(XMLTools2.getAttribute(n, EXCEPTIONONERROR)); 
		
		if(XMLTools2.getAttribute(n, EXCEPTIONONMAXRESULT)!=null)
			exceptionOnMaxResult=StringUtil.isTrue(XMLTools2.getAttribute(n, EXCEPTIONONMAXRESULT));

		if(XMLTools2.getAttribute(n, VALIDATETARGET)!=null) {
			validateTarget=StringUtil.isTrue(XMLTools2.getAttribute(n, VALIDATETARGET));
		}
		
		if(XMLTools2.getAttribute(n, EXTENT)!=null) {
			extent=XMLTools2.getAttribute(n, EXTENT);
		}

		String extentBufferStr=XMLTools2.getAttribute(n, EXTENTBUFFER);
		if(extentBufferStr!=null && !extentBufferStr.equals("")) {
			extentBuffer = Double.parseDouble(extentBufferStr);
		}

		String bufferStr=XMLTools2.getAttribute(n, BUFFER);
		if(bufferStr!=null && !bufferStr.equals("")) {
			buffer = Double.parseDouble(bufferStr);
		}
		
		
		
		/* Get input type specific input */
		Node sqNode = getNode(n, SPATIALQUERY);
		Node wktNode = getNode(n, WKT);
		Node dsNode = getNode(n, DATASOURCE);
		Node pcolNode = getNode(n, PCOLLECTION);
		
		Input input = null;
		
		
		// When several children exist, the precedence is spatialquery, then wkt, then datasource,
		// then pcollection. If none exists, "Invalid input element" is thrown.
		if(sqNode!=null) {
			input = new SpatialQueryInput(sqNode);
		}
		else if(wktNode!=null) {
			input = new WktInput(wktNode);
		}
		else if(dsNode!=null) {
			input = new DatasourceInput(dsNode);
		}
		else if(pcolNode!=null) {
			input = new PCollectionInput(pcolNode);
		}
		else {
			throw new Exception("Invalid input element");
		}

		/* Set attributes */
		input.setName(name);
		input.setDisplayName(displayname); 
		input.setDescription(description);
		
		/* Convert themecondition to condition */
		if(condition==null && themeCondition!=null) {
			String expr = null;
			String[] theme = themeCondition.split(",");
			for(int i=0; theme!=null && i<theme.length; i++) {
				if(expr!=null)
					expr+=" and ";
				else
					expr="";
				expr += "( ProfileHasTheme(profile, '"+theme[i]+"') and " +
				"(IsDefined(seek_all_themes) or " +
				"InList('"+theme[i]+"',layers, ' ')))";
			}
			input.setCondition(expr);
		}
		else {
			input.setCondition(condition);
		}
		
		input.setMethod(method);
		input.setBuffer(buffer);
		input.setPresentationName(presentationName);
		input.setOutputName(outputName);
		input.setMaxResult(maxResult);
		input.setMinResult(minResult);
		input.setExceptionOnMaxResult(exceptionOnMaxResult);
		input.setExceptionOnError(exceptionOnError);
		input.setValidateTarget(validateTarget);
		input.setExtent(extent);
		input.setExtentBuffer(extentBuffer);
		input.setSrs(srs);
		
		return input;
	}

	/**
	 * Helper for getting a node without any exception.
	 * @param parent
	 * @param name
	 * @return
	 */
	private static Node getNode(Node parent, String name)
	{
		try
		{
			// Any exception from the lookup, including a missing child, becomes null, so create()
			// can test each child type in turn.
			return XMLTools2.getNode(parent, name);
		}
		catch (Exception ignore)
		{
			return null;
		}
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return Returns the displayname.
	 */
	public String getDisplayName() {
		return displayname;
	}

	/**
	 * @param name The name to set.
	 */
	public void setDisplayName(String name) {
		this.displayname = name;
	}
	
	

	/**
	 * @return Returns the validateTarget.
	 */
	public Boolean getValidateTarget() {
		return validateTarget;
	}

	/**
	 * @param validateTarget The validateTarget to set.
	 */
	public void setValidateTarget(boolean validateTarget) {
		// validateTarget stays null until this setter runs. create() always calls it, so inputs
		// built there return a non-null value.
		this.validateTarget = new Boolean(validateTarget);
	}

	/**
	 * @return Returns the extent.
	 */
	public String getExtent() {
		return extent;
	}

	/**
	 * @param extent The extent to set.
	 */
	public void setExtent(String extent) {
		this.extent = extent;
	}

	/**
	 * @return Returns the buffer if set, otherwise the extentBuffer.
	 */
	public double getExtentBuffer() {
		// Any nonzero buffer replaces extentBuffer. Buffer 5 with extentBuffer 20 returns 5, and
		// buffer 0 returns 20.
		if(buffer!=0) return buffer;
		return extentBuffer;
	}

	/**
	 * @param extentBuffer The extentBuffer to set.
	 */
	public void setExtentBuffer(double extentBuffer) {
		this.extentBuffer = extentBuffer;
	}
	
	/**
	 * @param buffer The buffer to set.
	 */
	public void setBuffer(double buffer) {
		this.buffer = buffer;
	}
	
	/**
	 * @return Returns the buffer.
	 */
	public double getBuffer() {
		return buffer;
	}


	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/** Get input Srs.
	 * @throws Exception
	 */
	public String getSrs(DatasourceManager dm) throws Exception {
		// Subclasses may resolve the SRS through the manager. This version ignores dm and returns
		// the configured value, which may be null.
		return srs;
	}

	
	public void setSrs(String srs) {
		this.srs = srs;
	}
}
