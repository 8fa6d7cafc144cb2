/*
 * Builds expressions whose result is a JTS Geometry and evaluates them to one. The boolean
 * constructor can first teach the lexer the words UNION, DIFFERENCE/DIF, SYMDIFFERENCE/SYMDIF and
 * INTERSECTION/INTERSECT as binary operators. It then parses with an inner evaluator that maps
 * each operator id to the matching JTS operation. The FunctionManager constructor goes straight to
 * the parent constructor, so neither those words nor that evaluator are set up by this class
 * there. The evaluate overloads are synchronized: each runs the parent's evaluation with external
 * values, with no input or with a row, then pulls the geometry out of the resulting symbol.
 */
package com.vellatra.jdaf.expression;

import com.vellatra.jdaf.pcollection.Row;
import com.vividsolutions.jts.geom.Geometry;

public class GeometryExpression extends Expression {
  /**
   * These ids are both registered with the lexer and matched in the evaluator's switch, so the two
   * must stay in step.
   */
  private static final int UNION = 401;
  private static final int DIFFERENCE = 402; 
  private static final int SYMDIFFERENCE = 403;
  private static final int INTERSECTION = 404;


  public GeometryExpression(String expression) throws ExprException {
    this(expression, true);
  }
  /**
   * Creates a new expression of type Geometry
   * @param expression the expression text
   * @param userDefinedOperators registers the geometry operators UNION, DIFFERENCE (DIF), SYMDIFFERENCE (SYMDIF) and INTERSECTION (INTERSECT)
   * @throws ExprException
   */
  public GeometryExpression(String expression, boolean userDefinedOperators) throws ExprException {
      // Uses the shared static function manager when one is set, otherwise a fresh one for this
      // expression only.
      FunctionManager funcMan = Expression.functionManager;
      if(funcMan == null)
        funcMan = new FunctionManager();
      Lexer lexer = new Lexer(expression, funcMan);
     // The words must be in the lexer's table before parsing starts, because the lexer looks each
     // word up as it makes tokens. Both sides uppercase the text, so "a union b" and "a UNION b"
     // both match.
     if(userDefinedOperators) {
       lexer.addUserdefinedOperator("UNION", UNION);
       lexer.addUserdefinedOperator("DIFFERENCE", DIFFERENCE);
       lexer.addUserdefinedOperator("DIF", DIFFERENCE);
       lexer.addUserdefinedOperator("SYMDIFFERENCE", SYMDIFFERENCE);
       lexer.addUserdefinedOperator("SYMDIF", SYMDIFFERENCE);
       lexer.addUserdefinedOperator("INTERSECTION", INTERSECTION);
       lexer.addUserdefinedOperator("INTERSECT", INTERSECTION);
     }
      Parser parser = new Parser(lexer);
      OperatorEvaluatorInterface oprEvaluator = new GeometryOperatorEvaluator();
      super.parse(expression, GEOMETRY, parser, oprEvaluator, funcMan);
  }
  public GeometryExpression(String expression, FunctionManager funcMan) throws ExprException {
    super(expression, GEOMETRY, funcMan);
  }

  public synchronized Geometry evaluate(ValueInterface value) throws ExprException {
    ValueSymbol s = evaluateExpr(value);
    // When the result symbol is a Literal the argument is ignored, and a string result is read as
    // WKT text.
    return s.getGeometryValue((ValueInterface)null);
  }
  public synchronized Geometry evaluate() throws ExprException {
    ValueSymbol s = evaluateExpr();
    return s.getGeometryValue((ValueInterface)null);
  }
  public synchronized Geometry evaluate(Row row) throws ExprException {
    ValueSymbol s = evaluateExpr(row);
    return s.getGeometryValue((ValueInterface)null);
  }
  public boolean isGeometryExpression() {
      return true;
  }

  private class GeometryOperatorEvaluator extends OperatorEvaluator{
      /**
       * Both operands are resolved against the same external values, and the result is written
       * into the literal the caller passes in. An id not listed here leaves that literal
       * untouched.
       */
      public void operatorBinaryUSERDEFINED(int operatorId, ValueSymbol a, ValueSymbol b, ValueInterface externalValues, Literal resultLiteral) throws ExprException  {
          Geometry g1 = null, g2 = null, g3 = null;
   
          switch(operatorId) {
          case UNION:  
            g1 = a.getGeometryValue(externalValues);
            g2 = b.getGeometryValue(externalValues);
            g3 = g1.union(g2);
            resultLiteral.set(g3);
            break;
          case DIFFERENCE:
            g1 = a.getGeometryValue(externalValues);
            g2 = b.getGeometryValue(externalValues);
            g3 = g1.difference(g2);
            resultLiteral.set(g3);
            break;
          case SYMDIFFERENCE:
            g1 = a.getGeometryValue(externalValues);
            g2 = b.getGeometryValue(externalValues);
            g3 = g1.symDifference(g2);
            resultLiteral.set(g3);
            break;
          case INTERSECTION:
            g1 = a.getGeometryValue(externalValues);
            g2 = b.getGeometryValue(externalValues);
            g3 = g1.intersection(g2);
            resultLiteral.set(g3);
            break;
          default:
            break;
          }
      }   
  }

}
