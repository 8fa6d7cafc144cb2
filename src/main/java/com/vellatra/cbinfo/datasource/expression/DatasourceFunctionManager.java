/*
 * Builds the table of named functions that DatasourceExpression hands both to its Lexer and to the
 * base parse call, so the function calls a parsed datasource expression can use come from this
 * table. The constructor registers one newly created instance of each function class.
 * DatasourceExpression builds a new manager each time it is constructed, so two expressions never
 * share function objects. An ExprException thrown by any registration escapes this constructor and
 * aborts the construction of the expression that asked for it. Expressions recognised as SMQL
 * statements return before a manager is created, so they never reach this table.
 */
package com.vellatra.cbinfo.datasource.expression;

import com.vellatra.cbinfo.datasource.expression.functions.AddCol;
import com.vellatra.cbinfo.datasource.expression.functions.Append;
import com.vellatra.cbinfo.datasource.expression.functions.Bbox;
import com.vellatra.cbinfo.datasource.expression.functions.ConcaveHullAll;
import com.vellatra.cbinfo.datasource.expression.functions.ConvexHullAll;
import com.vellatra.cbinfo.datasource.expression.functions.Datasources;
import com.vellatra.cbinfo.datasource.expression.functions.Diff;
import com.vellatra.cbinfo.datasource.expression.functions.DistinctValues;
import com.vellatra.cbinfo.datasource.expression.functions.EmptyOnLimit;
import com.vellatra.cbinfo.datasource.expression.functions.Endpoints;
import com.vellatra.cbinfo.datasource.expression.functions.ExtractLines;
import com.vellatra.cbinfo.datasource.expression.functions.ExtractPoints;
import com.vellatra.cbinfo.datasource.expression.functions.File;
import com.vellatra.cbinfo.datasource.expression.functions.Filter;
import com.vellatra.cbinfo.datasource.expression.functions.GeometryFunction;
import com.vellatra.cbinfo.datasource.expression.functions.Group;
import com.vellatra.cbinfo.datasource.expression.functions.JoinCommand;
import com.vellatra.cbinfo.datasource.expression.functions.JoinCommandInner;
import com.vellatra.cbinfo.datasource.expression.functions.JoinInner;
import com.vellatra.cbinfo.datasource.expression.functions.JoinOuter;
import com.vellatra.cbinfo.datasource.expression.functions.JoinSpatial;
import com.vellatra.cbinfo.datasource.expression.functions.List2ds;
import com.vellatra.cbinfo.datasource.expression.functions.Match;
import com.vellatra.cbinfo.datasource.expression.functions.MatchNone;
import com.vellatra.cbinfo.datasource.expression.functions.NotValid;
import com.vellatra.cbinfo.datasource.expression.functions.NotWithinDistance;
import com.vellatra.cbinfo.datasource.expression.functions.OptionList;
import com.vellatra.cbinfo.datasource.expression.functions.PCollection;
import com.vellatra.cbinfo.datasource.expression.functions.Position;
import com.vellatra.cbinfo.datasource.expression.functions.PrefixColumns;
import com.vellatra.cbinfo.datasource.expression.functions.Read;
import com.vellatra.cbinfo.datasource.expression.functions.RemoveCol;
import com.vellatra.cbinfo.datasource.expression.functions.RemoveEmptyRows;
import com.vellatra.cbinfo.datasource.expression.functions.RenameCol;
import com.vellatra.cbinfo.datasource.expression.functions.SFSDatasources;
import com.vellatra.cbinfo.datasource.expression.functions.SFSEndpoints;
import com.vellatra.cbinfo.datasource.expression.functions.SMQL;
import com.vellatra.cbinfo.datasource.expression.functions.SMQLDatasource;
import com.vellatra.cbinfo.datasource.expression.functions.SaveNames;
import com.vellatra.cbinfo.datasource.expression.functions.Search;
import com.vellatra.cbinfo.datasource.expression.functions.SearchRegex;
import com.vellatra.cbinfo.datasource.expression.functions.SimplifyAll;
import com.vellatra.cbinfo.datasource.expression.functions.SimplifyPreserveAll;
import com.vellatra.cbinfo.datasource.expression.functions.Sort;
import com.vellatra.cbinfo.datasource.expression.functions.SortA;
import com.vellatra.cbinfo.datasource.expression.functions.SortD;
import com.vellatra.cbinfo.datasource.expression.functions.Split;
import com.vellatra.cbinfo.datasource.expression.functions.SplitDiff;
import com.vellatra.cbinfo.datasource.expression.functions.SymDiff;
import com.vellatra.cbinfo.datasource.expression.functions.Table;
import com.vellatra.cbinfo.datasource.expression.functions.Tail;
import com.vellatra.cbinfo.datasource.expression.functions.Top;
import com.vellatra.cbinfo.datasource.expression.functions.UnionAll;
import com.vellatra.cbinfo.datasource.expression.functions.UpdateCol;
import com.vellatra.cbinfo.datasource.expression.functions.Valid;
import com.vellatra.cbinfo.datasource.expression.functions.WFS;
import com.vellatra.cbinfo.datasource.expression.functions.WithBuffer;
import com.vellatra.cbinfo.datasource.expression.functions.WithinDistance;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.FunctionManager;

/**
 * Extends the library FunctionManager and adds only the registrations made in its constructor;
 * everything else it does is inherited from the base class.
 */
public class DatasourceFunctionManager extends FunctionManager {
	/**
	 * All registration happens here, so the table is complete before DatasourceExpression passes
	 * the manager to the Lexer and the parser. The constructor does nothing else, which makes it
	 * cheap enough to run once per expression.
	 */
	public DatasourceFunctionManager() throws ExprException {
		// Each call creates a new function object rather than reusing a shared one, so state held
		// by one expression's functions cannot leak into another expression's evaluation.
		this.register(new WithBuffer());
		this.register(new Filter());
		this.register(new GeometryFunction());

		this.register(new Bbox());
		this.register(new WithinDistance());
		this.register(new NotWithinDistance());
		this.register(new Valid());
		this.register(new NotValid());
		this.register(new Split());
		this.register(new SplitDiff());
		this.register(new SimplifyAll());
		this.register(new SimplifyPreserveAll());
		this.register(new Sort());
		this.register(new SortA());
		this.register(new SortD());
		this.register(new Top());
		this.register(new Tail());
		this.register(new Position());
		this.register(new Append());
		this.register(new Search());
		this.register(new SearchRegex());
		this.register(new UpdateCol());
		this.register(new AddCol());
		this.register(new RemoveCol());
		this.register(new Group());
		this.register(new RenameCol());
		this.register(new List2ds());
		this.register(new OptionList());
		this.register(new JoinInner());
		this.register(new JoinOuter());
		this.register(new JoinCommandInner());
		this.register(new JoinCommand());
		this.register(new JoinSpatial());
		this.register(new SMQL());
		this.register(new ConcaveHullAll());
		this.register(new ConvexHullAll());
		this.register(new UnionAll());
		this.register(new Read());
		this.register(new PrefixColumns());
		this.register(new Datasources());
		this.register(new Endpoints());
		this.register(new SFSDatasources());
		this.register(new SFSEndpoints());
		this.register(new RemoveEmptyRows());
		this.register(new File());
		this.register(new WFS());
		this.register(new Table());
		this.register(new SMQLDatasource());
		this.register(new PCollection());
		this.register(new SaveNames());
		this.register(new ExtractLines());
		this.register(new ExtractPoints());
		this.register(new EmptyOnLimit());
		this.register(new Diff());
		this.register(new SymDiff());
		this.register(new Match());
		this.register(new MatchNone());
		// To make another function class callable from datasource expressions, register an
		// instance of it in this constructor next to the others.
		this.register(new DistinctValues());
	}
}
