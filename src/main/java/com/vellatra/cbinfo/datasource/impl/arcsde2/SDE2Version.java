package com.vellatra.cbinfo.datasource.impl.arcsde2;

import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;

public class SDE2Version {
  private String value;
  private StringExpression expr = null;
  
  /**
   * Constructor
   * 
   * @param isExpression - sætter om værdien skal evalueres eller ej
   */
  public SDE2Version(boolean isExpression, String value) throws Exception {
    this.value = value;
    
    if (isExpression) {
      // Parsed once here, so a bad expression fails in the constructor rather than in getValue.
      expr = new StringExpression(value);
    }
  }
  
  /**
   * Returnerer den statiske eller evaluerede version
   */
  public String getValue(Row input) throws Exception {
    if (expr != null) {
      return expr.evaluate(input);
    } else {
      // Fixed values still go through parameter replacement, with [ and ] as delimiters.
      return StringUtil.replaceParameters(value, input, "[", "]");
    }
  }
}
