/*
 * Evaluates numeric, boolean, string and timestamp expressions against a single ParamAdapter built
 * over the given parameters, so every kind of expression reads the same parameter values. Each
 * evaluate method delegates to the expression's own evaluate with that adapter.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.jdaf.expression.NumExpression;
import com.vellatra.jdaf.expression.ParamAdapter;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.TimestampExpression;
import com.vellatra.jdaf.xml.ExpressionEvaluationInterface;

import java.sql.Timestamp;

public class IgnoreConfigNodesEvaluator implements ExpressionEvaluationInterface
{
   /**
    * Created once in the constructor and shared by every evaluate call.
    */
   ParamAdapter paramAdapter = null;
   boolean[] useText = new boolean[100];
   int index = -1;

   public IgnoreConfigNodesEvaluator(CBInfoParam param) throws Exception
   {
      paramAdapter = new ParamAdapter(param);
   }

   public double evaluate(NumExpression expr) throws Exception
   {
      return expr.evaluate(paramAdapter);
   }

   /**
    * Any exception raised while evaluating the predicate propagates to the caller.
    */
   public boolean evaluate(Predicate expr) throws Exception
   {
      return expr.evaluate(paramAdapter);
   }

   public String evaluate(StringExpression expr) throws Exception
   {
      return expr.evaluate(paramAdapter);
   }

   public Timestamp evaluate(TimestampExpression expr) throws Exception
   {
      return expr.evaluate(paramAdapter);
   }
}
