/*
 * Exposes a datasource's own properties as named, typed variables through ValueInterface, so
 * expression code can read them by name or by index. The static block fills a registry shared by
 * every instance, mapping each lower-cased name to an index and a datatype. The name, index and
 * type methods consult that registry. getStringValue and getBooleanValue compute each value on
 * demand from the datasource, its endpoint and the global datasource manager. Registry access is
 * synchronized on the class.
 */
package com.vellatra.cbinfo.datasource.datasourcemanager;

import com.vellatra.cbinfo.datasource.configuration.StandardMapserverDatasourceContext;
import com.vellatra.cbinfo.datasource.impl.wms.WMSEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;
import java.util.Hashtable;

/**
 * This class contains extra functionalities for datasources.
 */
public class DatasourceWithValueInterface extends Datasource implements ValueInterface
{	
	private static final String HASCOLUMNS = "hascolumns";
	private static final String ISDELETEABLE = "isdeleteable";
	private static final String ISUPDATEABLE = "isupdateable";
	private static final String ISWRITEABLE = "iswriteable";
	private static final String ISREADPKABLE = "isreadpkable";
	private static final String ISREADABLE = "isreadable";
	private static final String ISSPATIAL = "isspatial";
	private static final String ISRENDERABLE = "isrenderable";
	private static final String ISDOWNLOADABLE = "isdownloadable";
	private static final String ISHIDDEN = "ishidden";
	private static final String ENDPOINTTYPE = "endpointtype";
	private static final String ENDPOINT = "endpoint";
	private static final String DATASOURCE = "datasource";
	private static final String DISPLAYNAME = "displayname";
	private static final String PRESENTATION = "presentation";
	private static final String FACTORYCLASS = "factoryclass";

	static final String STRING = "string";
	static final String DOUBLE = "double";
	static final String BOOLEAN = "boolean";
	static final String TIMESTAMP = "timestamp";
	static final String GEOMETRY = "geometry";

  /**
   * Indexes run from 0 to 15 with no gaps, which getAllIndexes relies on, since it returns 0 up to
   * varCount - 1 rather than reading the registry.
   */
  static final int DATASOURCE_IDX = 0;
	static final int DISPLAYNAME_IDX = 1;
  static final int PRESENTATION_IDX = 2;
	static final int ENDPOINT_IDX = 3;
	static final int ENDPOINTTYPE_IDX = 4;
	static final int FACTORYCLASS_IDX = 5;
  static final int ISSPATIAL_IDX = 6;
	static final int ISREADABLE_IDX = 7;
	static final int ISREADPKABLE_IDX = 8;
	static final int ISWRITEABLE_IDX = 9;
	static final int ISUPDATEABLE_IDX = 10;
	static final int ISDELETEABLE_IDX = 11;
	static final int HASCOLUMNS_IDX = 12;
	static final int ISRENDERABLE_IDX = 13;
	static final int ISDOWNLOADABLE_IDX = 14;
	static final int ISHIDDEN_IDX = 15;
	
	/**
	 * The constructor lower-cases the name, so every registered name is lower case and name
	 * lookups must use lower-case keys to match.
	 */
	private static class VarDescriptor
	{
		int index = 0;
		String name = null;
		String datatype = "";
		
		public VarDescriptor(int index, String name, String datatype)
		{
			this.index = index;
			this.name = name.toLowerCase();
			this.datatype = datatype;
		}
	}
	/**
	 * The same descriptor is stored under its name and under its boxed index; varCount counts
	 * registerVar calls, not distinct entries.
	 */
	private static Hashtable varByIndex = new Hashtable();
	private static Hashtable varByName = new Hashtable();
	private static int varCount = 0;
	/**
	 * Runs once when the class loads; the sixteen registrations leave varCount at 16.
	 */
	static
	{
		registerVar(new VarDescriptor(DATASOURCE_IDX, DATASOURCE, STRING));
		registerVar(new VarDescriptor(DISPLAYNAME_IDX, DISPLAYNAME, STRING));
		registerVar(new VarDescriptor(PRESENTATION_IDX, PRESENTATION, STRING));
		registerVar(new VarDescriptor(ENDPOINT_IDX, ENDPOINT, STRING));
		registerVar(new VarDescriptor(ENDPOINTTYPE_IDX, ENDPOINTTYPE, STRING));
		registerVar(new VarDescriptor(FACTORYCLASS_IDX, FACTORYCLASS, STRING));
		registerVar(new VarDescriptor(ISSPATIAL_IDX, ISSPATIAL, BOOLEAN));
		registerVar(new VarDescriptor(ISREADABLE_IDX, ISREADABLE, BOOLEAN));
		registerVar(new VarDescriptor(ISREADPKABLE_IDX, ISREADPKABLE, BOOLEAN));
		registerVar(new VarDescriptor(ISWRITEABLE_IDX, ISWRITEABLE, BOOLEAN));
		registerVar(new VarDescriptor(ISUPDATEABLE_IDX, ISUPDATEABLE, BOOLEAN));
		registerVar(new VarDescriptor(ISDELETEABLE_IDX, ISDELETEABLE, BOOLEAN));
		registerVar(new VarDescriptor(HASCOLUMNS_IDX, HASCOLUMNS, BOOLEAN));
		registerVar(new VarDescriptor(ISRENDERABLE_IDX, ISRENDERABLE, BOOLEAN));
		registerVar(new VarDescriptor(ISDOWNLOADABLE_IDX, ISDOWNLOADABLE, BOOLEAN));
		registerVar(new VarDescriptor(ISHIDDEN_IDX, ISHIDDEN, BOOLEAN));
	}

	static synchronized void registerVar(VarDescriptor d)
	{
		varByName.put(d.name, d);
		varByIndex.put(new Integer(d.index), d);
		varCount++;
	}

	static synchronized String getVarName(int index)
	{
		VarDescriptor vd = (VarDescriptor) varByIndex.get(new Integer(index));
		return(vd != null ? vd.name : null);
	}

	/**
	 * The name is looked up as given, without lower-casing, so "isSpatial" returns -1 while
	 * "isspatial" returns 6.
	 */
	static synchronized int getVarIndex(String name)
	{
		VarDescriptor vd = (VarDescriptor) varByName.get(name);
		return(vd != null ? vd.index : -1);
	}

	static synchronized String getVarDatatype(int index)
	{
		VarDescriptor vd = (VarDescriptor) varByIndex.get(new Integer(index));
		return(vd != null ? vd.datatype : null);
	}

  /**
   * Constructor.
   */
  public DatasourceWithValueInterface(String name, String displayName, Endpoint endpoint)
  {
    super(name, displayName, endpoint);
  }
  
  /**
   * Constructor.
   */
  public DatasourceWithValueInterface(Endpoint endpoint)
  {
    super(endpoint);
  }
  
	/**
	 * With the sixteen registered variables this returns {0, 1, ..., 15}.
	 */
	public int[] getAllIndexes()
	{
		int[] idx = new int[varCount];
		for (int i = 0; i < idx.length; i++)
			idx[i] = i;
		return idx;
	}
	
	public int getValueIndex(String variableName)
	{
		return getVarIndex(variableName);
	}
	
	public String getValueName(int valueIndex)
	{
		return getVarName(valueIndex);
	}
	
	public boolean isNull(int valueIndex)
	{
    return false;      
	}

	/**
	 * For an index with no descriptor, getVarDatatype returns null and the equals call throws
	 * NullPointerException; each is* check below shares this behaviour.
	 */
	public boolean isString(int valueIndex)
	{
		return getVarDatatype(valueIndex).equals(STRING);
	}

  /**
   * No registered variable has the double, timestamp or geometry type, so this and the next two
   * checks return false for indexes 0 to 15.
   */
  public boolean isNumeric(int valueIndex)
	{
		return getVarDatatype(valueIndex).equals(DOUBLE);
	}
	
  public boolean isBoolean(int valueIndex)
	{
		return getVarDatatype(valueIndex).equals(BOOLEAN);
	}
	
  public boolean isTimestamp(int valueIndex)
	{
		return getVarDatatype(valueIndex).equals(TIMESTAMP);
	}

  public boolean isGeometry(int valueIndex)
	{
		return getVarDatatype(valueIndex).equals(GEOMETRY);
	}

  public boolean isUserDefined(int valueIndex)
	{
		return false;
	}

  public String getStringValue(int valueIndex)
	{
    try 
    {
      // Only indexes 0 to 5 return here; any other index leaves the switch and yields null.
      switch (valueIndex)
      {
        case DATASOURCE_IDX:
          return getName();
        case DISPLAYNAME_IDX:
          return getDisplayName();
        case PRESENTATION_IDX:
          return getPresentation();
        case ENDPOINT_IDX:
          // getEndpoint may return null, in which case the NullPointerException is caught below
          // and the result is null.
          Endpoint ep = getEndpoint();
          return ep.getName();
        case ENDPOINTTYPE_IDX:
          ep = getEndpoint();
          // The type is resolved by the endpoint's name through the global datasource manager, not
          // read from the endpoint object itself.
          return GlobalRessources.getInstance().getDatasourceManager().getEndpointTypeName(ep.getName());
        case FACTORYCLASS_IDX:
          ep = getEndpoint();
          // If no endpoint type is found, type is null; the resulting exception is swallowed and
          // the method returns null.
          EndpointType type = GlobalRessources.getInstance().getDatasourceManager().getEndpointType(ep.getName());
          return type.getFactoryClassName();
      }
    }
    catch (Exception e)
    {}
      
    // Also reached when any lookup above throws, so null means either an unknown index or a failed
    // lookup.
    return null;      
	}

  public double getDoubleValue(int valueIndex)
	{
		// No registered variable is numeric, so no index has a meaningful double value.
		return 0;      
	}
  
  /**
   * Each flag is true when getCommand returns a non-null command for the given command name;
   * ishidden is the datasource's hidden flag.
   */
  public boolean getBooleanValue(int valueIndex)
	{
    Command cmd;
    
    switch (valueIndex)
    {
      // A datasource counts as spatial only if it has a "read-spatial" command and its endpoint is
      // not a WMSEndpoint. For example, a WMS-backed source with that command still reports false.
      case ISSPATIAL_IDX:
        cmd = getCommand("read-spatial");
        return cmd != null && !(this.getEndpoint() instanceof WMSEndpoint);

      case ISREADABLE_IDX:
        cmd = getCommand("read");
        return cmd != null;

      case ISREADPKABLE_IDX:
        cmd = getCommand("read-pk");
        return cmd != null;

      case ISWRITEABLE_IDX:
        cmd = getCommand("write");
        return cmd != null;

      case ISUPDATEABLE_IDX:
        cmd = getCommand("update");
        return cmd != null;

      case ISDELETEABLE_IDX:
        cmd = getCommand("delete");
        return cmd != null;

      // If the context is a StandardMapserverDatasourceContext, the answer depends only on whether
      // it has a row mapper.
      case HASCOLUMNS_IDX:
        Object g = this.getContext();
        if (g instanceof StandardMapserverDatasourceContext)
        {
          StandardMapserverDatasourceContext sdc = (StandardMapserverDatasourceContext) g;
          return sdc.getRowMapper() != null;
        }
        // Without a mapserver context this falls through to the renderable check.

      case ISRENDERABLE_IDX:
        cmd = getCommand("mapfile-datasource");
        return cmd != null;

      case ISDOWNLOADABLE_IDX:
        cmd = getCommand("extract");
        return cmd != null;

      case ISHIDDEN_IDX:
        return isHidden();
    }
    
    // Reached for indexes 0 to 5 (the string variables) and for unregistered indexes.
    return false;      
	}

	public Timestamp getTimestampValue(int valueIndex)
	{
		return null;
	}

	public Geometry getGeometryValue(int valueIndex)
	{
		return null;
	}

	public Geometry getUserDefinedValue(int valueIndex)
	{
		return null;
	}
}
