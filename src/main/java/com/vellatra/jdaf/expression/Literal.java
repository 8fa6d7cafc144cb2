/*
 * Holds one constant value of a single kind: a number, string, boolean, timestamp, JTS geometry or
 * arbitrary object. A type tag says which field is meaningful, and a null flag is updated together
 * with it by each setter. Typed getters check the tag and throw ExprException on a mismatch.
 * Numbers and geometries can also be derived from a string value, by parsing it as a double or as
 * WKT. The overloads that take a ValueInterface ignore it, since a literal's value never depends
 * on external values.
 */
package com.vellatra.jdaf.expression;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKTReader;

import java.sql.Timestamp;

public class Literal extends ValueSymbol {
  static final int NUM = 0;
  static final int STR = 1;
  static final int BOOL = 2;
  static final int TIME = 3;
  static final int GEO = 4;
  static final int USER = 5;
  
  /**
   * Only the field named by the tag is meaningful; a set call leaves the other fields holding
   * their previous values.
   */
  protected int type = NUM;
  protected String   stringValue;
  protected double   doubleValue;
  protected boolean  booleanValue;
  protected Timestamp timestampValue;
  protected Geometry geometryValue;
  protected Object userdefinedValue;
  protected boolean isNullValue = true;

  /**
   * A string-typed null literal: stringValue stays null and isNullValue stays true; the lexer
   * returns this for NULL.
   */
  public Literal() {
    super(LITERAL);
    this.type = STR;
  }
  
  public Literal(String stringValue) {
    super(LITERAL);
    set(stringValue);
  }

  public Literal(double doubleValue) {
    super(LITERAL);    
    set(doubleValue);
  }

  public Literal(boolean booleanValue) {
    super(LITERAL);
    set(booleanValue);
  }
  
  public Literal(Timestamp timestampValue) {
    super(LITERAL);
    set(timestampValue);
  }

  public Literal(Geometry geometryValue) {
    super(LITERAL);
    set(geometryValue);
  }
  
  /**
   * Java picks the overload by static type, so only an argument typed as Object (not String,
   * Geometry and so on) gets the USER tag.
   */
  public Literal(Object userdefinedValue) {
    super(LITERAL);
    set(userdefinedValue);
  }
  
  //Copy constructor
  public Literal(Literal l) {
    super(LITERAL);
    this.type = l.type;
    this.booleanValue = l.booleanValue;//Enough in primitive types
    this.doubleValue = l.doubleValue;//Enough in primitive types 
    this.stringValue = l.stringValue;//Enough?
    this.timestampValue = l.timestampValue;//Enough?
    this.geometryValue = l.geometryValue;//Enough?
    this.userdefinedValue = l.userdefinedValue;
    this.isNullValue = l.isNullValue;
  }

  //Setters:
  public void set(String stringValue) {
    this.stringValue = stringValue;
    this.type = STR;
    isNullValue = stringValue == null; 
  }  
  public void set(double doubleValue) {
    this.doubleValue = doubleValue;
    this.type = NUM;
    // NaN doubles as the numeric null: set(Double.NaN) keeps the NUM tag but makes isNull() true.
    isNullValue = Double.isNaN(doubleValue); 
  }  
  public void set(boolean booleanValue) {
    this.booleanValue = booleanValue;
    this.type = BOOL;
    // A boolean literal is never null.
    isNullValue = false; 
  }  
  public void set(Timestamp timestampValue) {
    this.timestampValue = timestampValue;
    this.type = TIME;
    isNullValue = timestampValue == null; 
  }  
  public void set(Geometry geometryValue) {
    this.geometryValue = geometryValue;
    this.type = GEO;
    isNullValue = geometryValue == null; 
  }  
  public void set(Object userdefinedValue) {
    this.userdefinedValue = userdefinedValue;
    this.type = USER;
    isNullValue = userdefinedValue == null; 
  }  
  
  public Symbol copy() {
    return new Literal(this);
  }
  
  public boolean isLiteral() {
    return true;
  }
 
  public boolean isNull(ValueInterface value) throws ExprException {
      return isNull();
  }
  public boolean isNull() throws ExprException {
    return isNullValue;
  }
  
  public boolean isNumeric(ValueInterface value) throws ExprException {
      return isNumeric();
  }
  public boolean isNumeric() {
    return type == NUM;
  }

  public boolean isBoolean(ValueInterface value) throws ExprException {
    return isBoolean();
  }
  public boolean isBoolean() {
    return type == BOOL;
  }

  public boolean isString(ValueInterface value) throws ExprException {
      return isString();
  }
  public boolean isString() {
    return type == STR;
  }

  public boolean isTimestamp(ValueInterface value) throws ExprException {
    return isTimestamp();
  }
  public boolean isTimestamp() {
    return type == TIME;
  }
  
  public boolean isGeometry(ValueInterface value) throws ExprException {
      return isGeometry();
  }
  public boolean isGeometry() {
    return type == GEO;
  }
  
  public boolean isUserDefined(ValueInterface value) {
      return isUserDefined();
  }
  public boolean isUserDefined() {
      return type == USER;
  }

  public double getDoubleValue(ValueInterface value) throws ExprException {
    return getDoubleValue();    
  }
  public double getDoubleValue() throws ExprException {
    if(isNumeric()) {
      return doubleValue;
    }else if(isString()) {
      // Text such as "12.5" converts to 12.5; text that is not a number throws
      // NumberFormatException rather than ExprException.
      return Double.parseDouble(stringValue);
    } else 
      throw evaluationException("Numeric value expected: " + toString());
  }

  public String getStringValue(ValueInterface value) throws ExprException {
    return getStringValue();  
  }
  public String getStringValue() throws ExprException {
    if(!isString()) 
      throw evaluationException("String value expected: " + toString());
    return stringValue;
  }

  public boolean getBooleanValue(ValueInterface value) throws ExprException {
    return getBooleanValue();    
  }
  public boolean getBooleanValue() throws ExprException {
    // Unlike the numeric and string getters, this and the remaining mismatches throw an
    // ExprException built without the code 3 that evaluationException adds.
    if(!isBoolean()) 
      throw new ExprException("Boolean value expected: " + toString());
    return booleanValue;
  }
  
  public Timestamp getTimestampValue(ValueInterface value) throws ExprException {
    return getTimestampValue();    
  }
  public Timestamp getTimestampValue() throws ExprException {
    if(!isTimestamp()) 
      throw new ExprException("Timestamp value expected: " + toString());
    return timestampValue;
  }

  public Geometry getGeometryValue(ValueInterface value) throws ExprException {
    return getGeometryValue();    
  }
  public Geometry getGeometryValue() throws ExprException {
      if(isGeometry()) {
          return geometryValue;
      }else if(isString()) {
          // Strings are parsed as WKT
          if(stringValue == null)
              return null;

          // A new factory with the default PrecisionModel and SRID 0 is built on each call; for
          // example "POINT (1 2)" yields a Point at (1, 2).
          PrecisionModel    pm = new PrecisionModel();
          GeometryFactory gFact = new GeometryFactory  (pm, 0);
          WKTReader    wktReader = new WKTReader(gFact);

          try{
              return wktReader.read(stringValue);
          }catch(Exception e){
              // Any reader failure is rethrown as ExprException carrying the WKT text and the
              // reader's message.
              throw new ExprException(
                  "Error making geometry from WKT string '" + stringValue +"'.  "+e.getMessage());
          }
      } else 
          throw new ExprException("Geometry value expected: " + toString());
  }

  public Object getUserDefinedValue(ValueInterface value) throws ExprException {
    return getUserDefinedValue();    
  }
  public Object getUserDefinedValue() throws ExprException {
    if(!isUserDefined()) 
      throw new ExprException("Userdefined value expected: " + toString());
    return userdefinedValue;
  }

  /**
   * Nothing to reset, since a literal never holds an index into external values.
   */
  public void clearValueIndex() {
  }
  
  /**
   * Formats only the field selected by the tag, so a null value prints as "null".
   */
  public String toString(){
    switch(type) {
    case NUM:
      return "" + doubleValue;
    case STR:
      return "" + stringValue;
    case BOOL:
      return "" + booleanValue;
    case TIME:
      return "" + timestampValue;
    case GEO :
      return "" + geometryValue;
    case USER :
      return "" + userdefinedValue;
    default:
      return super.toString();
    }
  }

  /**
   * Code 3 is used for the numeric and string type mismatches.
   */
  protected ExprException evaluationException(String msg) {
    return new ExprException(3, msg); 
  }

  
}
