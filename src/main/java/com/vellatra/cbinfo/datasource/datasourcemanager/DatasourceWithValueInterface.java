/*
 * Exposes a datasource's descriptive attributes through the expression library's ValueInterface,
 * so expressions can read them by variable name or by index. A static registry, filled once by the
 * static initializer, maps each of 21 lowercase variable names to an index and a datatype tag, and
 * the name, index and type lookups all go through it. String variables are resolved from the
 * datasource, its endpoint, its base endpoint and the endpoint-type records of the datasource
 * manager reached through GlobalRessources. Boolean variables come from the commands the
 * datasource offers. Numeric, timestamp, geometry and user-defined values are never supplied and
 * come back as 0.0 or null.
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

public class DatasourceWithValueInterface extends Datasource implements ValueInterface {
    /**
     * These are the variable names expressions see; VarDescriptor lowercases them again, so name
     * lookups must use lowercase.
     */
    private final static String HASCOLUMNS = "hascolumns";
    private final static String ISDELETEABLE = "isdeleteable";
    private final static String ISUPDATEABLE = "isupdateable";
    private final static String ISWRITEABLE = "iswriteable";
    private final static String ISREADPKABLE = "isreadpkable";
    private final static String ISREADABLE = "isreadable";
    private final static String ISSPATIAL = "isspatial";
    private final static String ISRENDERABLE = "isrenderable";
    private final static String ISDOWNLOADABLE = "isdownloadable";
    private final static String ISHIDDEN = "ishidden";
    private final static String ENDPOINTTYPE = "endpointtype";
    private final static String ENDPOINT = "endpoint";
    private final static String DATASOURCE = "datasource";
    private final static String FACTORYCLASS = "factoryclass";
    private final static String BASE_ENDPOINTTYPE = "base_endpointtype";
    private final static String BASE_ENDPOINT = "base_endpoint";
    private final static String BASE_FACTORYCLASS = "base_factoryclass";
    private final static String DISPLAYNAME = "displayname";
    private final static String PRESENTATION = "presentation";
    private final static String PERMISSIONLEVEL = "permissionlevel";
    private final static String OWNER = "owner";
    /**
     * Indexes 0 to 20 are dense and start at 0, which getAllIndexes relies on when it returns
     * 0..varCount-1; a new variable needs the next free index, a registration in the static block
     * and a case in the matching getter.
     */
    static final int DATASOURCE_IDX = 0;
    static final int DISPLAYNAME_IDX = 1;
    static final int PRESENTATION_IDX = 2;
    static final int ENDPOINT_IDX = 3;
    static final int ENDPOINTTYPE_IDX = 4;
    static final int FACTORYCLASS_IDX = 5;
    static final int BASE_ENDPOINT_IDX = 6;
    static final int BASE_ENDPOINTTYPE_IDX = 7;
    static final int BASE_FACTORYCLASS_IDX = 8;
    static final int ISSPATIAL_IDX = 9;
    static final int ISREADABLE_IDX = 10;
    static final int ISREADPKABLE_IDX = 11;
    static final int ISWRITEABLE_IDX = 12;
    static final int ISUPDATEABLE_IDX = 13;
    static final int ISDELETEABLE_IDX = 14;
    static final int HASCOLUMNS_IDX = 15;
    static final int ISRENDERABLE_IDX = 16;
    static final int ISDOWNLOADABLE_IDX = 17;
    static final int ISHIDDEN_IDX = 18;
    static final int PERMISSIONLEVEL_IDX = 19;
    static final int OWNER_IDX = 20;
    /**
     * Datatype tags compared by the isXxx methods; no variable is registered as double, timestamp
     * or geometry, so those tests are false for every registered index.
     */
    static final String STRING = "string";
    static final String DOUBLE = "double";
    static final String BOOLEAN = "boolean";
    static final String TIMESTAMP = "timestamp";
    static final String GEOMETRY = "geometry";
    /**
     * Shared by all instances and written only from the static initializer; varByIndex is keyed by
     * boxed Integer indexes, varByName by lowercase names.
     */
    private static Hashtable varByIndex = new Hashtable();
    private static Hashtable varByName = new Hashtable();
    /**
     * Counts registrations; after the static initializer it is 21, one per index 0 to 20.
     */
    private static int varCount = 0;
    /**
     * One registry entry: the variable's index, its lowercased name and its datatype tag.
     */
    private static class VarDescriptor {
        int index = 0;
        String name = null;
        String datatype = "";
        public VarDescriptor(int index, String name, String datatype) {
            this.index = index;
            this.name = name.toLowerCase();
            this.datatype = datatype;
        }
    }
    /**
     * Adds the descriptor under both keys; a repeated name or index replaces the earlier entry in
     * that table but still increments varCount.
     */
    static synchronized void registerVar(VarDescriptor d) {
        varByName.put(d.name, d);
        varByIndex.put(new Integer(d.index), d);
        varCount++;
    }
    static synchronized String getVarName(int index) {
        if (varByIndex == null)
            return null;
        VarDescriptor vd = (VarDescriptor) varByIndex.get(new Integer(index));
        return (vd != null ? vd.name : null);
    }
    /**
     * Looks the name up exactly as given, without lowercasing, so "DataSource" yields -1 while
     * "datasource" yields 0; -1 means unknown.
     */
    static int getVarIndex(String name) {
        if (varByIndex == null)
            return -1;
        VarDescriptor vd = (VarDescriptor) varByName.get(name);
        return (vd != null ? vd.index : -1);
    }
    /**
     * Returns null for an unregistered index; the isXxx type tests call equals on the result, so
     * they accept only indexes 0 to 20.
     */
    static String getVarDatatype(int index) {
        if (varByIndex == null)
            return null;
        VarDescriptor vd = (VarDescriptor) varByIndex.get(new Integer(index));
        return (vd != null ? vd.datatype : null);
    }
    static {
        // Registration order does not matter for lookups, but each index must appear once and
        // match its constant above.
        registerVar(new VarDescriptor(DATASOURCE_IDX, DATASOURCE, STRING));
        registerVar(new VarDescriptor(DISPLAYNAME_IDX, DISPLAYNAME, STRING));
        registerVar(new VarDescriptor(PRESENTATION_IDX, PRESENTATION, STRING));
        registerVar(new VarDescriptor(ENDPOINT_IDX, ENDPOINT, STRING));
        registerVar(new VarDescriptor(ENDPOINTTYPE_IDX, ENDPOINTTYPE, STRING));
        registerVar(new VarDescriptor(FACTORYCLASS_IDX, FACTORYCLASS, STRING));
        registerVar(new VarDescriptor(BASE_ENDPOINT_IDX, BASE_ENDPOINT, STRING));
        registerVar(new VarDescriptor(BASE_ENDPOINTTYPE_IDX, BASE_ENDPOINTTYPE, STRING));
        registerVar(new VarDescriptor(BASE_FACTORYCLASS_IDX, BASE_FACTORYCLASS, STRING));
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
        registerVar(new VarDescriptor(PERMISSIONLEVEL_IDX, PERMISSIONLEVEL, STRING));
        registerVar(new VarDescriptor(OWNER_IDX, OWNER, STRING));
    }

    public DatasourceWithValueInterface(String name, String displayName, Endpoint endpoint) {
        super(name, displayName, endpoint);
    }

    public DatasourceWithValueInterface(String name, Endpoint endpoint) {
        super(name, name, endpoint);
    }

    public DatasourceWithValueInterface(Endpoint endpoint) {
        super(endpoint);
    }

    /**
     * Relies on indexes being exactly 0..varCount-1; with 21 registrations it returns {0, 1, ...,
     * 20}.
     */
    public int[] getAllIndexes() {
        int[] idx = new int[varCount];
        for (int i = 0; i < idx.length; i++)
            idx[i] = i;
        return idx;
    }

    public int getValueIndex(String variableName) {
        return getVarIndex(variableName);
    }

    public String getValueName(int valueIndex) {
        return getVarName(valueIndex);
    }

    /**
     * Every variable is reported as present; string variables that cannot be resolved still
     * surface as null from getStringValue.
     */
    public boolean isNull(int valueIndex) {
        return false;
    }

    public boolean isString(int valueIndex) {
        return getVarDatatype(valueIndex).equals(STRING);
    }

    public boolean isNumeric(int valueIndex) {
        return getVarDatatype(valueIndex).equals(DOUBLE);
    }

    public boolean isBoolean(int valueIndex) {
        return getVarDatatype(valueIndex).equals(BOOLEAN);
    }

    public boolean isTimestamp(int valueIndex) {
        return getVarDatatype(valueIndex).equals(TIMESTAMP);
    }

    public boolean isGeometry(int valueIndex) {
        return getVarDatatype(valueIndex).equals(GEOMETRY);
    }

    public boolean isUserDefined(int valueIndex) {
        return false;
    }

    /**
     * Each string variable is resolved on demand from live state, so results follow later changes
     * to the datasource or its endpoints.
     */
    public String getStringValue(int valueIndex) {
        try {
            // Boolean and unknown indexes match no case and reach the final return null.
            switch (valueIndex) {
            case DATASOURCE_IDX:
                return getName();
            case DISPLAYNAME_IDX:
                return getDisplayName();
            case PRESENTATION_IDX:
                return getPresentation();
            case ENDPOINT_IDX:
                return this.getEndpoint().getName();
            // The type name and the factory class come from two separate manager lookups, both
            // keyed by the endpoint's name.
            case ENDPOINTTYPE_IDX: {
                return GlobalRessources.getInstance().getDatasourceManager().getEndpointTypeName(getEndpoint().getName());
            }
            case FACTORYCLASS_IDX: {
                // If the manager yields no type for the endpoint, calling getFactoryClassName on
                // null throws and the catch below turns it into null.
                EndpointType endpointType = GlobalRessources.getInstance().getDatasourceManager().getEndpointType(getEndpoint().getName());
                return endpointType.getFactoryClassName();
            }
            // The same three variables, resolved against the base endpoint instead of the
            // endpoint.
            case BASE_ENDPOINT_IDX:
                return getBaseEndpoint().getName();
            case BASE_ENDPOINTTYPE_IDX: {
                return GlobalRessources.getInstance().getDatasourceManager().getEndpointTypeName(getBaseEndpoint().getName());
            }
            case BASE_FACTORYCLASS_IDX: {
                EndpointType baseEndpointType = GlobalRessources.getInstance().getDatasourceManager().getEndpointType(getBaseEndpoint().getName());
                return baseEndpointType.getFactoryClassName();
            }
            case PERMISSIONLEVEL_IDX: {
                return getPermissionLevel();
            }
            case OWNER_IDX: {
                return getOwner();
            }
            }
        }
        catch (Exception e) {
        }
        // Any exception above, such as one from a null endpoint or an unknown type, ends here, so
        // callers see null rather than an error.
        return null;
    }

    /**
     * No variable is numeric, so every index gives the constant 0.0.
     */
    public double getDoubleValue(int valueIndex) {
        return 0.0;
    }

    /**
     * Each capability is true exactly when the datasource has a command with that name; ishidden
     * is the datasource's hidden flag. Non-boolean and unknown indexes return false.
     */
    public boolean getBooleanValue(int valueIndex) {
        switch (valueIndex) {
        case ISSPATIAL_IDX: {
            // WMS endpoints are excluded even when they offer read-spatial, so isspatial is false
            // for them.
            Command command = getCommand("read-spatial");
            return (command != null && !(this.getEndpoint() instanceof WMSEndpoint));
        }
        case ISREADABLE_IDX: {
            Command command = getCommand("read");
            return (command != null);
        }
        case ISWRITEABLE_IDX: {
            Command command = getCommand("write");
            return (command != null);
        }
        case ISDELETEABLE_IDX: {
            Command command = getCommand("delete");
            return (command != null);
        }
        case ISUPDATEABLE_IDX: {
            Command command = getCommand("update");
            return (command != null);
        }
        case ISDOWNLOADABLE_IDX: {
            Command command = getCommand("extract");
            return (command != null);
        }
        case HASCOLUMNS_IDX: {
            Object context = getContext();
            // With a mapserver context the answer is whether a row mapper is configured, and the
            // renderable check is not reached.
            if (context instanceof StandardMapserverDatasourceContext) {
                StandardMapserverDatasourceContext sdc = (StandardMapserverDatasourceContext) context;
                return (sdc.getRowMapper() != null);
            }
        }
        // without a mapserver context this falls through to the renderable check
        case ISRENDERABLE_IDX: {
            Command command = getCommand("mapfile-datasource");
            return (command != null);
        }
        case ISREADPKABLE_IDX: {
            Command command = getCommand("read-pk");
            return (command != null);
        }
        // This is not a command lookup: the value is the datasource's own hidden flag.
        case ISHIDDEN_IDX:
            return isHidden();
        }

        return false;
    }

    /**
     * Timestamp, geometry and user-defined variables do not exist here, so these getters always
     * return null.
     */
    public Timestamp getTimestampValue(int valueIndex) {
        return null;
    }

    public Geometry getGeometryValue(int valueIndex) {
        return null;
    }

    public Geometry getUserDefinedValue(int valueIndex) {
        return null;
    }
}
