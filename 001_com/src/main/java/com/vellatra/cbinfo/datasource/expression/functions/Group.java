/*
 * Implements Group, which groups a source's rows by one expression, with optional column and
 * function lists. A non-null fifth argument selects the PkeEll concave hull algorithm and its
 * alpha; otherwise SnapHull is used. The name-taking constructor lets subclasses register under
 * their own names.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.GroupIterator;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

public class Group extends AbstractDatasourceFunction {
  public Group() {
    super("Group");
  }

  public Group(String name) {
    super(name);
  }

  public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
    validate(parm, 2, "dsexpr, groupexpr [,collist [,funclist [,alpha]]]");
    try {
      SpatialIterator sourceIter = getSpatialIterator(parm[0], v);
      String groupExpression = (String) parm[1];
      String columnList = parm.length>2?(String)parm[2]:null;
      String functionList = parm.length>3?(String)parm[3]:null;
      // Alpha is read only when a fifth argument exists and is non-null, and must then be a
      // Double.
      double alpha = parm.length>4 && parm[4]!=null? ((Double)parm[4]).doubleValue():0.0D;
      
      String[] groupExpr = new String[] {groupExpression};
      GroupIterator newIter = new GroupIterator(sourceIter, groupExpr, columnList, functionList);
      // Same test as for alpha, so alpha is passed on only together with PkeEll.
      if (parm.length>4 && parm[4]!=null){
        newIter.setConcaveHullAlgorithm(GroupIterator.ConcaveHullAlgorithm.PkeEll);
        newIter.setConcaveHullAlpha(alpha);
      }
      else {
        newIter.setConcaveHullAlgorithm(GroupIterator.ConcaveHullAlgorithm.SnapHull);
      }
      
      return newIter;
    }
    catch (Exception e) {
      return throwException(null, e);
    }
  }
}
