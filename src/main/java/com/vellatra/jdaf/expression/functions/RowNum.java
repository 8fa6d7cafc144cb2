/*
 * Returns the current row number that the evaluation context supplies through ValueInterface;
 * arguments are not read.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class RowNum extends AbstractFunction {

  public String getName() {
    return "rownum";
  }

  public String getReturnType() {
    return "double";
  }

  public double evaluateDouble(Object[] parm, ValueInterface v) throws ExprException {
    try {
      double rowNum = v.getDoubleValue(1002);
      // A negative value from the context means no row number is available here, and it becomes an
      // error naming RowNum.
      if ( rowNum < 0 ) {
        throw new Exception("Function RowNum() is not supported in this context");
      }
      return rowNum;
    } catch ( Exception e ) {
      throw super.evaluationException("Function RowNum: " + e.getMessage());
    }
  }

}
