/*
 * Converts one string, number, boolean or timestamp argument to a double. Each type is tested in
 * turn and the first match returns; anything else ends in an error.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import java.sql.Timestamp;

public class ToNumber extends AbstractFunction {

  public String getName() {
    return "tonumber";
  }

  public String getReturnType() {
    return "double";
  }

  public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
    try {
      // The default label comes first but handles only counts other than one; the order of labels
      // does not change which case runs.
      switch ( parm.length ) {
        default: {
        	throw super.evaluationException("Function ToNumber: 1 argument expected");
        }
        case 1: {
          if ( parm[0] instanceof String ) {
            // Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3" and
            // "NaN"; other text throws NumberFormatException, which the catch reports.
            return Double.parseDouble((String)parm[0]);
          }
          if ( parm[0] instanceof Double ) {
            return ((Double)parm[0]).doubleValue();
          }
          if ( parm[0] instanceof Boolean ) {
            // true becomes 1.0 and false becomes 0.0.
            if ( (Boolean)parm[0] )
              return 1.0;
            return 0.0;
          }
          if ( parm[0] instanceof Timestamp ) {
        	 // A timestamp becomes its milliseconds since the Unix epoch.
        	 return (double) ((Timestamp)parm[0]).getTime();
          }
          if ( parm[0] instanceof Timestamp ) {
            throw super.evaluationException("Function ToNumber: Cannot convert timestamp to number");
          }
          // A null argument matches no type, so getClass throws and the catch below reports it.
          throw super.evaluationException("Function ToNumber: Cannot convert " + parm[0].getClass() + " to number");
        }
      }
    } catch ( Exception e ) {
        throw super.evaluationException("Function ToNumber: Error converting to a number value: " + e.toString());
    }
  }

}
