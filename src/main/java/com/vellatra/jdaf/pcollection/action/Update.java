/*
 * Sets columns of every row from expressions, each paired with a target column name. On the first
 * call, or when the list's metadata object differs by reference, the pairs are copied into arrays.
 * At that point names are resolved to column indexes and each expression's value index is cleared.
 * Then each row has every expression evaluated in order on a RowAdapter for that row and its
 * position. A single Row is handled as a one-row list.
 */
package com.vellatra.jdaf.pcollection.action;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Expression;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.Vector;

/**
 * Updates columns with expressions. Class uses the RowAdapter class.
 */
public class Update extends Action {

  protected Vector colVec = new Vector();
  protected Vector exprVec = new Vector();

  protected int[] colIdx = null;
  protected Expression[] expr = null;
  protected RowMetadata lastMetadata = null;
  protected ExprException lastError = null;

  public Update() {
  }

  public Update(Action actionBefore) {
    super(actionBefore);
  }

  public void clear() {
    exprVec.clear();
    colVec.clear();
    colIdx = null;
    expr = null;
    lastMetadata = null;
  }

  public void addExpression(String columnName, Expression expr) {
    colVec.add(columnName);
    exprVec.add(expr);
    expr = null;
    colIdx = null;
  }

  public ExprException getLastError() {
    return lastError;
  }

  protected PCollection doAction(Row r) {
    RowList l = new RowList(r.getName(), r.metadata());
    l.add(r);
    return (doAction(l));
  }

  protected PCollection doAction(RowList l) {
    
    if (colIdx == null || lastMetadata!=l.metadata()) {
      colIdx = new int[colVec.size()];
      expr = new Expression[colVec.size()];
      lastMetadata = l.metadata();
      for (int i=0; i<colVec.size(); i++) {
        expr[i] = (Expression) exprVec.get(i);
        expr[i].clearValueIndex();
        colIdx[i] = lastMetadata.columnIndex((String) colVec.get(i)); 
      }
    }
    
    for (int i=0; i<l.size(); i++) {
      Row r = l.row(i);
      for (int h=0; h<colIdx.length; h++) {
        
        Column c = r.column(colIdx[h]);
        Expression e = expr[h];
        
        try {

          // The expression kind picks the evaluator: numeric, string, or otherwise a predicate.
          if (e.isNumExpression())
            c.set(e.toNumExpression().evaluate(new RowAdapter(r,i)));
          else if (e.isStringExpression())
            c.set(e.toStringExpression().evaluate(new RowAdapter(r,i)));
          else
            c.set(e.toPredicate().evaluate(new RowAdapter(r,i)));
          
        } catch (ExprException except) {
          // A failing expression leaves its column unset and only records the error; later columns
          // and rows are still processed. clear does not reset lastError.
          lastError = except;
        }   
        
      }
    }

    return l;
  }

}
