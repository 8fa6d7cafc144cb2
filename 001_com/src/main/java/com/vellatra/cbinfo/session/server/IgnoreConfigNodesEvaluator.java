/*
 * Evaluates numeric, boolean, string and timestamp expressions by handing each one the same
 * ParamAdapter, built from the CBInfoParam given at construction, so every expression type
 * resolves its references against one parameter context.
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

/**
 * Evaluates expressions against the given parameter context.
 */
public class IgnoreConfigNodesEvaluator implements ExpressionEvaluationInterface {
    
    ParamAdapter paramAdapter = null;
    
    boolean[] useText = new boolean[100];
    int index = -1;
    
    public IgnoreConfigNodesEvaluator(CBInfoParam param) throws Exception {
        
        // The adapter is built once and shared by all four evaluate overloads; which overload runs
        // depends on the static type of the expression passed in.
        paramAdapter = new ParamAdapter(param);
    }

    public double evaluate(NumExpression expr) throws Exception {
        return expr.evaluate(paramAdapter);
    }

    public boolean evaluate(Predicate expr) throws Exception {
        return expr.evaluate(paramAdapter);
    }

    public String evaluate(StringExpression expr) throws Exception {
        return expr.evaluate(paramAdapter);
    }

    public Timestamp evaluate(TimestampExpression expr) throws Exception {
        return expr.evaluate(paramAdapter);
    }
    
}
