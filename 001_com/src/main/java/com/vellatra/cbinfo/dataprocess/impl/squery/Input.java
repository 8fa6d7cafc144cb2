/*
 * Base type for the inputs of a spatial query step, built from an XML element by create. create
 * reads the shared attributes: names, condition, result limits, error flags, extent and srs. It
 * then picks the concrete subclass from the first child element found in the order spatialquery,
 * wkt, datasource, pcollection, and passes every setting in through the setters. Subclasses supply
 * getIterator, which yields the rows for one input row, and remove, which releases them.
 * conditionTrue tests a row against the predicate that create always installs, whether it was
 * written directly or built from a theme list.
 */
package com.vellatra.cbinfo.dataprocess.impl.squery;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

public abstract class Input
{
	//--------------------------------------------------------------------------------------------------------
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
	//--------------------------------------------------------------------------------------------------------
	private String name = null;
	private String displayname = null;
	private String description = null;
	private String outputName = null;
	/**
	 * Null until setCondition runs. conditionTrue dereferences it, so an instance not built
	 * through create needs setCondition called first.
	 */
	private Predicate condition = null;
	private String presentationName = null;
	private String method = null;
	/**
	 * Stays Integer.MAX_VALUE unless a maxresult attribute is given.
	 */
	private int maxResult = Integer.MAX_VALUE;
	/**
	 * The field starts at 1, but create passes 0 when no minresult attribute is present, so inputs
	 * built by create default to 0.
	 */
	private int minResult = 1;
	private String srs = null;
	private boolean exceptionOnMaxResult = false;
	private boolean exceptionOnError = false;
	/**
	 * Boxed, and null until setValidateTarget runs. create always calls it, so only instances
	 * built some other way can return null here.
	 */
	private Boolean validateTarget = null;
	private String extent = null;
	private double extentBuffer = 0;
	//--------------------------------------------------------------------------------------------------------
	public abstract Iterator getIterator(Row input, DatasourceManager dm) throws Exception;
	public abstract void remove() throws Exception;
	//--------------------------------------------------------------------------------------------------------
	public synchronized boolean conditionTrue(Row inputRow) throws Exception
	{
		// The reset and the evaluation both act on the one Predicate held by this instance. The
		// method is synchronized so that each pair of calls stays together for one row.
		condition.clearValueIndex();
		return condition.evaluate(new RowAdapter(inputRow));
	}
	//--------------------------------------------------------------------------------------------------------
	public String getPresentationName()
	{
		return this.presentationName;
	}
	//--------------------------------------------------------------------------------------------------------
	public String getOutputName()
	{
		return this.outputName;
	}
	//--------------------------------------------------------------------------------------------------------
	public void setCondition(String expression) throws Exception
	{
		// A null or blank expression becomes the literal true, so every row passes the condition.
		if (expression == null || expression.trim().equals(""))
			expression = "true";

		condition = new Predicate(expression);
	}
	//--------------------------------------------------------------------------------------------------------
	public void setMethod(String _method) throws Exception
	{
		method = _method;
	}
	//--------------------------------------------------------------------------------------------------------
	public String getMethod() throws Exception
	{
		return method;
	}
	//--------------------------------------------------------------------------------------------------------
	public void setMaxResult(int _maxResult) throws Exception
	{
		maxResult = _maxResult;
	}
	//--------------------------------------------------------------------------------------------------------
	public int getMaxResult() throws Exception
	{
		return maxResult;
	}
	//--------------------------------------------------------------------------------------------------------
	public void setMinResult( int  _minResult) throws Exception
	{
		minResult = _minResult;
	}
	//--------------------------------------------------------------------------------------------------------
	public int getMinResult() throws Exception
	{
		return minResult;
	}
	//--------------------------------------------------------------------------------------------------------
	public void setExceptionOnMaxResult(boolean  _exceptionOnMaxResult) throws Exception
	{
		exceptionOnMaxResult = _exceptionOnMaxResult;
	}
	//--------------------------------------------------------------------------------------------------------
	public boolean getExceptionOnMaxResult() throws Exception
	{
		return exceptionOnMaxResult;
	}
	//--------------------------------------------------------------------------------------------------------
	public void setExceptionOnError(boolean _exceptionOnError) throws Exception
	{
		exceptionOnError = _exceptionOnError;
	}
	//--------------------------------------------------------------------------------------------------------
	public boolean getExceptionOnError() throws Exception
	{
		return exceptionOnError;
	}
	//--------------------------------------------------------------------------------------------------------
	public void setPresentationName(String _presentationName)
	{
		presentationName = _presentationName;
	}
	//--------------------------------------------------------------------------------------------------------
	public void setOutputName(String _outputName)
	{
		outputName = _outputName;
	}
	//--------------------------------------------------------------------------------------------------------
	public static Input create(Node n) throws TransformerException, Exception
	{
		// Defaults used when the XML does not override them: no exception on error or on max
		// result, no target validation, no extent and a zero extent buffer.
		return Input.create(n, false, false,false, null,0);
	}
	//--------------------------------------------------------------------------------------------------------
	public static Input create(Node n,
			boolean exceptionOnError,
			boolean exceptionOnMaxResult,
			boolean validateTarget,
			String extent,
			double extentBuffer
			) throws TransformerException, Exception
	{
		Input input;
		String s, name, displayname, description,  condition, themeCondition, method, presentationName, outputName, srs;
		// Here minResult defaults to 0, not to the field default of 1, and maxResult defaults to
		// Integer.MAX_VALUE.
		int minResult = 0, maxResult = Integer.MAX_VALUE;
		Node sqNode, wktNode, dsNode, pcolNode;

		name = XMLTools2.getAttribute(n, NAME);
		if (name == null)
			name = "";

		displayname = XMLTools2.getAttribute(n, DISPLAYNAME);
		if (displayname == null)
			displayname = "";

		description = XMLTools2.getAttribute(n, DESCRIPTION);
		if (description == null)
			description = "";

		condition = XMLTools2.getAttribute(n, CONDITION);
		
		themeCondition = XMLTools2.getAttribute(n, THEMECONDITION);

		method = XMLTools2.getAttribute(n, METHOD);

		presentationName = XMLTools2.getAttribute(n, PRESENTATION);
		outputName = XMLTools2.getAttribute(n, OUTPUTNAME);
		srs = XMLTools2.getAttribute(n, SRS);

		s = XMLTools2.getAttribute(n, MAXRESULT);
		// A non-numeric value makes Integer.parseInt throw NumberFormatException, which create
		// does not catch. The same holds for minresult and, through Double.parseDouble, for
		// extentbuffer.
		if (s != null && !s.equals(""))
			maxResult = Integer.parseInt(s);

		s = XMLTools2.getAttribute(n, MINRESULT);
		if (s != null && !s.equals(""))
			minResult = Integer.parseInt(s);
		// Example: minresult="5" with maxresult="3" throws here. With no maxresult attribute this
		// check never fails, because no int exceeds Integer.MAX_VALUE.
		if (minResult > maxResult)
			throw new Exception("'minresult' can not be larger than 'maxresult'. minresult=" + minResult + ", maxresult=" + maxResult + ".");

		// Each flag argument is only a default, and a present attribute replaces it. The parameter
		// variable itself holds the final value.
		if (XMLTools2.getAttribute(n, EXCEPTIONONERROR) != null)
			exceptionOnError = StringUtil.isTrue(XMLTools2.getAttribute(n, EXCEPTIONONERROR));

		if (XMLTools2.getAttribute(n, EXCEPTIONONMAXRESULT) != null)
			exceptionOnMaxResult = StringUtil.isTrue(XMLTools2.getAttribute(n, EXCEPTIONONMAXRESULT));
			
		if (XMLTools2.getAttribute(n, VALIDATETARGET) != null)
			validateTarget = StringUtil.isTrue(XMLTools2.getAttribute(n, VALIDATETARGET));
		// The extent argument is replaced only when the attribute exists. An empty extentbuffer
		// attribute keeps the passed buffer.
		if (XMLTools2.getAttribute(n, EXTENT) != null)
			extent = XMLTools2.getAttribute(n, EXTENT);
		String extentBufferStr = XMLTools2.getAttribute(n, EXTENTBUFFER);
		if (extentBufferStr != null && !extentBufferStr.equals(""))
			extentBuffer = Double.parseDouble(extentBufferStr);

		sqNode = getNode(n, SPATIALQUERY);
		wktNode = getNode(n, WKT);
		dsNode = getNode(n, DATASOURCE);
		pcolNode = getNode(n, PCOLLECTION);

		input = null;

		// The checks run in a fixed order. An element with both a wkt and a datasource child
		// therefore becomes a WktInput, and one with none of the four children throws.
		if (sqNode != null)
			input = new SpatialQueryInput(sqNode);
		else if (wktNode != null)
			input = new WktInput(wktNode);
		else if (dsNode != null)
			input = new DatasourceInput(dsNode);
		else if (pcolNode != null)
			input = new PCollectionInput(pcolNode);
		else
			throw new Exception("Invalid input element");

		input.setName(name);
		input.setDisplayName(displayname);
		input.setDescription(description);
		// A theme list is used only when no explicit condition is given; condition wins when both
		// are present.
		if (condition==null&&themeCondition!=null)
		{
			String expr = null;
			// Each comma-separated theme becomes one clause, and the clauses are joined with and.
			// Example: "roads,water" yields ( ProfileHasTheme(profile, 'roads') and
			// (IsDefined(seek_all_themes) or InList('roads',layers, ' '))) and the same clause for
			// 'water'. Names are inserted as written, so a space after a comma stays part of the
			// next theme name.
			String[] theme = themeCondition.split(",");
			for (int i=0;theme!=null&&i<theme.length;i++)
			{
				if (expr!=null)
					expr+=" and ";
				else
					expr = "";
				expr+="( ProfileHasTheme(profile, '"+theme[i]+"') and "+
						"(IsDefined(seek_all_themes) or InList('"+theme[i]+"',layers, ' ')))";
			}
			input.setCondition(expr);
		}
		else
			input.setCondition(condition);
		// These setters run after the subclass constructor. During its constructor a subclass
		// therefore still sees the field defaults, not these values.
		input.setMethod(method);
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
	//--------------------------------------------------------------------------------------------------------
	private static Node getNode(Node parent, String name)
	{
		try
		{
			// Exceptions from XMLTools2.getNode are swallowed and reported as null, so create
			// treats a failed lookup the same as a missing element.
			return XMLTools2.getNode(parent, name);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	//--------------------------------------------------------------------------------------------------------
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getDisplayName()
	{
		return displayname;
	}
	public void setDisplayName(String name)
	{
		this.displayname = name;
	}
	public Boolean getValidateTarget()
	{
		return validateTarget;
	}
	/**
	 * Takes a primitive, so after this call getValidateTarget never returns null.
	 */
	public void setValidateTarget(boolean validateTarget)
	{
		this.validateTarget = new Boolean(validateTarget);
	}
	public String getExtent()
	{
		return extent;
	}
	public void setExtent(String extent)
	{
		this.extent = extent;
	}
	public double getExtentBuffer()
	{
		return extentBuffer;
	}
	public void setExtentBuffer(double extentBuffer)
	{
		this.extentBuffer = extentBuffer;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getSrs()
	{
		return srs;
	}
	public void setSrs(String srs)
	{
		this.srs = srs;
	}
}
