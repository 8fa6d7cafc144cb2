/*
 * Converts one string, number or boolean argument to a boolean; timestamps and other types are
 * rejected.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import java.sql.Timestamp;

public class ToBoolean extends AbstractFunction {

  public String getName() {
    return "toboolean";
  }

  public String getReturnType() {
    return "boolean";
  }

  public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException {
    try {
      switch ( parm.length ) {
        case 1: {
          if ( parm[0] instanceof String ) {
            // Boolean.parseBoolean returns true only for "true" in any letter case; "yes" or "1"
            // give false rather than an error.
            return Boolean.parseBoolean((String)parm[0]);
          } else if ( parm[0] instanceof Double ){
            // Any nonzero number is true, including NaN, since NaN != 0.
            return (((Double)parm[0]).doubleValue() != 0) ? true : false;
          } else if ( parm[0] instanceof Boolean ) {
            return ((Boolean)parm[0]).booleanValue();
          } else if ( parm[0] instanceof Timestamp ) {
            throw super.evaluationException("Function ToNumber: Cannot convert a timestamp value to a boolean value");
          }
        }
      }
      // Reached for any argument count other than one, and for a single argument that is null or
      // of an unhandled type.
      throw super.evaluationException("Function ToBoolean: 1 argument expected");
    } catch ( Exception e ) {
        // Errors thrown inside the try also land here, so their message gets this prefix added.
        throw super.evaluationException("Function ToBoolean: Error converting to a boolean value: " + e.toString());
    }
  }

}
