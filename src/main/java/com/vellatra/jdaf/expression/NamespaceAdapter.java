/*
 * Combines several ValueInterface sources under lowercase name prefixes, so one expression can
 * read "prefix.name" or plain names across all of them. A name resolves to one int that encodes
 * both the source's position and the source's own index. Every accessor splits that int apart with
 * % and / and delegates to the chosen source. Sources are kept in two parallel vectors in the
 * order added, and position i in one matches position i in the other.
 */
package com.vellatra.jdaf.expression;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Timestamp;
import java.util.Vector;

/**
 * Collects multiple expression variable namespaces for use in single expression.
 * Usefull eg. when expressions applies on multiple tables and there may be name conflicts on the same column name in different tables.
 * Hence the namespace for each table can get a prefix. Expression can then use these eg. <TABLE_NAME>.<COLUMN_NAME>, where TABLE_NAME is the namespace prefix.
 * 
  */

public class NamespaceAdapter implements ValueInterface { //Note: multithreadning not proof!!!
    protected String separator = ".";
    protected Vector valuesVec = new Vector();
    protected Vector nameVec = new Vector();
    /**
     * Index = position * 100000 + inner index, e.g. source 2 with inner index 7 gives 200007.
     * Inner indexes must stay below 100000 for this to decode back correctly.
     */
    private static final int IX_FACTOR = 100000;

    public NamespaceAdapter() {
    }
    public NamespaceAdapter(String separator) {
        this.separator = separator;
    }
    
    /**
     * 
     * @param namePrefix (case insensitive)
     * @param values
     * @throws Exception
     */
    public void addNamespace(String namePrefix, ValueInterface values) throws Exception {
        // Allows at most 99 sources, at positions 0 to 98.
        if(valuesVec.size() >= 99)
            throw new Exception("Only 99 namespaces are allowed in a namespace adapter");
        // The whole variable name is lowercased before matching, so prefixes match in any case.
        // The names passed on to sources are lowercase as well.
        namePrefix = namePrefix.toLowerCase();
        valuesVec.add(values);
        nameVec.add(namePrefix);
    }

    public int getValueIndex(String variableName) {
        variableName = variableName.toLowerCase();
        int ix = -1;
        // Splits at the first separator only: "roads.width" gives prefix "roads" and base "width",
        // while "a.b.c" gives "a" and "b.c".
        int pos = variableName.indexOf(separator);
        if(pos >= 0) {
            String prefix = variableName.substring(0, pos); 
            String baseName = variableName.substring(pos+1); 
            // Only the first source with a matching prefix is asked; later sources added under the
            // same prefix are never used here.
            for(int i = 0; i < nameVec.size(); i++) {
                if(((String)nameVec.get(i)).equals(prefix)) {
                    ValueInterface vi = (ValueInterface)valuesVec.get(i);
                    
                    ix = vi.getValueIndex(baseName);
                    if(ix >= 0)
                        ix += (i * IX_FACTOR);
                    break;
                }                
            }  
        }
        // Reached when there is no separator, the prefix is unknown or the base name was not
        // found. The full lowercased name, separator included, is then tried on each source in
        // order, and the first hit wins. Otherwise a negative value is returned.
        if(ix < 0) {
            // Fall back to searching the unprefixed name in all namespaces
            for(int i = 0; i < valuesVec.size(); i++) {
                ValueInterface vi = (ValueInterface)valuesVec.get(i);
                ix = vi.getValueIndex(variableName); 
                if(ix >= 0) {
                    ix += (i * IX_FACTOR); 
                    return ix;
                }
            }
        }
        return ix;
    }
    public int[] getAllIndexes() {
      return null;
    }
    public String getValueName(int valueIndex) {
      // Decoding reverses the encoding: 200007 % 100000 = 7 is the inner index and 200007 / 100000
      // = 2 is the source.
      int ix = valueIndex % IX_FACTOR; 
      return getValueInterface(valueIndex / IX_FACTOR).getValueName(ix);
    }    

    public boolean isNull(int valueIndex) {
        int ix = valueIndex % IX_FACTOR; 
        return getValueInterface(valueIndex / IX_FACTOR).isNull(ix);
    }

    public boolean isNumeric(int valueIndex) {
        int ix = valueIndex % IX_FACTOR; 
        return getValueInterface(valueIndex / IX_FACTOR).isNumeric(ix);
    }

    public boolean isBoolean(int valueIndex) {
        int ix = valueIndex % IX_FACTOR; 
        return getValueInterface(valueIndex / IX_FACTOR).isBoolean(ix);
    }

    public boolean isString(int valueIndex){
        int ix = valueIndex % IX_FACTOR; 
        return getValueInterface(valueIndex / IX_FACTOR).isString(ix);
    }

    public boolean isTimestamp(int valueIndex){
        int ix = valueIndex % IX_FACTOR; 
        return getValueInterface(valueIndex / IX_FACTOR).isTimestamp(ix);
    }

    public boolean isUserDefined(int valueIndex){
        int ix = valueIndex % IX_FACTOR;
        ValueInterface vi = getValueInterface(valueIndex / IX_FACTOR); 
        return vi.isUserDefined(ix);
    }

    public boolean isGeometry(int valueIndex){
        int ix = valueIndex % IX_FACTOR; 
        return getValueInterface(valueIndex / IX_FACTOR).isGeometry(ix);
    }

    public String getStringValue(int valueIndex){
        int ix = valueIndex % IX_FACTOR; 
        return getValueInterface(valueIndex / IX_FACTOR).getStringValue(ix);
    }
    public double getDoubleValue(int valueIndex){
        int ix = valueIndex % IX_FACTOR; 
        return getValueInterface(valueIndex / IX_FACTOR).getDoubleValue(ix);
    }

    public boolean getBooleanValue(int valueIndex){
        int ix = valueIndex % IX_FACTOR; 
        return getValueInterface(valueIndex / IX_FACTOR).getBooleanValue(ix);
    }

    public Timestamp getTimestampValue(int valueIndex){
        int ix = valueIndex % IX_FACTOR; 
        return getValueInterface(valueIndex / IX_FACTOR).getTimestampValue(ix);
    }

    public Geometry getGeometryValue(int valueIndex){
        int ix = valueIndex % IX_FACTOR; 
        return getValueInterface(valueIndex / IX_FACTOR).getGeometryValue(ix);
    }

    public Object getUserDefinedValue(int valueIndex){
        int ix = valueIndex % IX_FACTOR;
        ValueInterface vi = getValueInterface(valueIndex / IX_FACTOR);
        return vi.getUserDefinedValue(ix);
    }
    
    /**
     * Looks up the source by position in the order added; Vector.get throws
     * ArrayIndexOutOfBoundsException for a position that was never added.
     */
    public ValueInterface getValueInterface(int idx){
        return (ValueInterface)valuesVec.get(idx);
    }

}
