/*
 * Defines the function set available in datasource expressions, which the constructor fills by
 * registering one instance of each function class. DatasourceExpression creates a new manager for
 * each expression it parses and passes it to both the Lexer and the parser. A function must be
 * registered here to be usable in those expressions. Because the constructor declares
 * ExprException, a failing register aborts construction, and with it the DatasourceExpression
 * constructor.
 */
package com.vellatra.cbinfo.datasource.expression;

import com.vellatra.cbinfo.datasource.expression.functions.AddCol;
import com.vellatra.cbinfo.datasource.expression.functions.Append;
import com.vellatra.cbinfo.datasource.expression.functions.Bbox;
import com.vellatra.cbinfo.datasource.expression.functions.ConcaveHullAll;
import com.vellatra.cbinfo.datasource.expression.functions.ConvexHullAll;
import com.vellatra.cbinfo.datasource.expression.functions.Datasources;
import com.vellatra.cbinfo.datasource.expression.functions.Endpoints;
import com.vellatra.cbinfo.datasource.expression.functions.Filter;
import com.vellatra.cbinfo.datasource.expression.functions.GeometryFunction;
import com.vellatra.cbinfo.datasource.expression.functions.Group;
import com.vellatra.cbinfo.datasource.expression.functions.JoinCommand;
import com.vellatra.cbinfo.datasource.expression.functions.JoinCommandInner;
import com.vellatra.cbinfo.datasource.expression.functions.JoinInner;
import com.vellatra.cbinfo.datasource.expression.functions.JoinOuter;
import com.vellatra.cbinfo.datasource.expression.functions.JoinSpatial;
import com.vellatra.cbinfo.datasource.expression.functions.List2ds;
import com.vellatra.cbinfo.datasource.expression.functions.NotValid;
import com.vellatra.cbinfo.datasource.expression.functions.NotWithinDistance;
import com.vellatra.cbinfo.datasource.expression.functions.OptionList;
import com.vellatra.cbinfo.datasource.expression.functions.Position;
import com.vellatra.cbinfo.datasource.expression.functions.PrefixColumns;
import com.vellatra.cbinfo.datasource.expression.functions.Read;
import com.vellatra.cbinfo.datasource.expression.functions.RemoveCol;
import com.vellatra.cbinfo.datasource.expression.functions.RemoveEmptyRows;
import com.vellatra.cbinfo.datasource.expression.functions.RenameCol;
import com.vellatra.cbinfo.datasource.expression.functions.SFSDatasources;
import com.vellatra.cbinfo.datasource.expression.functions.SFSEndpoints;
import com.vellatra.cbinfo.datasource.expression.functions.SMQL;
import com.vellatra.cbinfo.datasource.expression.functions.Search;
import com.vellatra.cbinfo.datasource.expression.functions.SearchRegex;
import com.vellatra.cbinfo.datasource.expression.functions.SimplifyAll;
import com.vellatra.cbinfo.datasource.expression.functions.SimplifyPreserveAll;
import com.vellatra.cbinfo.datasource.expression.functions.Sort;
import com.vellatra.cbinfo.datasource.expression.functions.SortA;
import com.vellatra.cbinfo.datasource.expression.functions.SortD;
import com.vellatra.cbinfo.datasource.expression.functions.Split;
import com.vellatra.cbinfo.datasource.expression.functions.SplitDiff;
import com.vellatra.cbinfo.datasource.expression.functions.Tail;
import com.vellatra.cbinfo.datasource.expression.functions.Top;
import com.vellatra.cbinfo.datasource.expression.functions.UnionAll;
import com.vellatra.cbinfo.datasource.expression.functions.UpdateCol;
import com.vellatra.cbinfo.datasource.expression.functions.Valid;
import com.vellatra.cbinfo.datasource.expression.functions.WithBuffer;
import com.vellatra.cbinfo.datasource.expression.functions.WithinDistance;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.FunctionManager;

// =====================================================================
public class DatasourceFunctionManager extends FunctionManager {
    //---------------------------------------------------------
    public DatasourceFunctionManager() throws ExprException {
        // A new instance of each function is registered per manager, so functions are not shared
        // between expressions.
        register(new WithBuffer());
        register(new Filter());
        register(new GeometryFunction());
        register(new Bbox());
        register(new WithinDistance());
        register(new NotWithinDistance());
        register(new Valid());
        register(new NotValid());
        register(new Split());
        register(new SplitDiff());

        register(new SimplifyAll());
        register(new SimplifyPreserveAll());

        // Each sort, slice and column function is its own class and registration; SortA and SortD
        // are separate from Sort.
        register(new Sort());
        register(new SortA());
        register(new SortD());
        register(new Top());
        register(new Tail());
        register(new Position());
        register(new Append());
        register(new Search());
        register(new SearchRegex());
        register(new UpdateCol());

        register(new AddCol());
        register(new RemoveCol());
        register(new Group());
        register(new RenameCol());
        register(new List2ds());
        register(new OptionList());

        // The inner and outer joins, the command joins and the spatial join are separate
        // registrations, so each needs its own entry here.
        register(new JoinInner());
        register(new JoinOuter());

        register(new JoinCommandInner());
        register(new JoinCommand());

        register(new JoinSpatial());

        // This registers SMQL as a function inside parsed expressions, separately from the
        // whole-statement SMQL check in DatasourceExpression.
        register(new SMQL());
        
        register(new ConcaveHullAll());
        register(new ConvexHullAll());
        register(new UnionAll());
        
        register(new Read());
        register(new PrefixColumns());
        
        // Datasources and Endpoints are registered next to their SFS counterparts but as distinct
        // classes.
        register(new Datasources());
        register(new Endpoints());
        
        register(new SFSDatasources());
        register(new SFSEndpoints());
        
        // New functions can be added after this line; no order among registrations is relied on in
        // the code shown.
        register(new RemoveEmptyRows());
    }

}
