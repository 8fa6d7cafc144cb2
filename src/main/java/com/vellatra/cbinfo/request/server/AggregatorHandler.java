/*
 * Runs an aggregation over rows of a spatial-query result and returns the aggregated PCollection,
 * choosing by operation name where the rows come from: a result saved in the CBInfo session, the
 * in-memory last result, or the last result reformatted with a named presentation. Each path first
 * builds an Aggregator from a configuration row. That row is either looked up by "aggregator_name"
 * in an "aggregators" composite inside the result, or is the request input row itself. The path
 * then passes every top-level RowList of its source to aggregator.put and returns getAggregation.
 * getAggregatorFromConfigRow is the only place the aggregator's settings are read, so all three
 * paths accept the same configuration columns.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.datasource.presentation.Presentation;
import com.vellatra.cbinfo.datasource.presentation.PresentationManager;
import com.vellatra.cbinfo.datasource.presentation.aggregation.Aggregator;
import com.vellatra.cbinfo.datasource.presentation.aggregation.AggregatorBuilder;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.ParamAdapter;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

import java.util.Vector;

/**
 * 
 * This class handles "sqresult"-PCollections and produces aggregations according the aggregator specification inside the
 * "sqresult"-PCollection.
 */
public class AggregatorHandler implements RequestHandlerInterface
{
    /**
     * Performs the aggregation. Valid operationnames are: aggregate_sqresult, aggregate_savedsqresult and
     * aggregate_lastresult.
     * 
     * @see com.vellatra.jdaf.request.server.RequestHandlerInterface#execute(com.vellatra.jdaf.session.server.SessionState,
     *      com.vellatra.jdaf.request.pub.SimpleRequest, com.vellatra.jdaf.pcollection.PCollection)
     */
    @Override
    public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception
    {
        PCollection result = null;
        String operationName = req.getOperationName();

        // Operation names match case-insensitively, and any other name throws, so result is never
        // returned as null from a recognised branch unless an aggregation itself yields null.
        if (operationName.equalsIgnoreCase("aggregate_savedsqresult"))
        {
            // This path reads its data from the session, not from lastResult, which it ignores.
            result = aggregateSavedSqResult(sessionState,
                    req.getInput().toRow());
        }
        else if (operationName.equalsIgnoreCase("aggregate_sqresult"))
        {
            result = aggregateSqResult(req.getInput().toRow(),
                    lastResult);
        }
        else if (operationName.equalsIgnoreCase("aggregate_lastresult"))
        {
            // Unlike the two sqresult paths, this one never looks up a named configuration: the
            // input row is always the aggregator config and also selects the presentation.
            result = aggregateLastResult(req.getInput().toRow(),
                    lastResult);
        }
        else throw new Exception("Unknown operation: " + req.getOperationName());
        return result;
    }

    /**
     * Aggregates a previously saved "sqresult"-PCollection held by the CBInfo session.
     * 
     * @param sessionState
     * @param input
     * @return the aggregation
     * @throws Exception
     */
    private PCollection aggregateSavedSqResult(SessionState sessionState, Row input) throws Exception
    {
        Aggregator aggregator = null;
        // The partial result is fetched before the aggregator is built, because a named
        // configuration is searched for inside that same partial result.
        PCollection partialResult = getPartialResult(sessionState,
                input);
        if (input.columnExists("aggregator_name"))
        {
            String aggregatorName = input.column("aggregator_name").toString().trim();

            Row aggregatorConfig = getAggregatorConfigFromPartialResult(partialResult,
                    aggregatorName);
            // A name with no matching configuration throws here, so the aggregation loop below
            // never runs with a null aggregator.
            if (aggregatorConfig == null) throw new Exception("No configuration found for aggregator '" + aggregatorName + "'");

            aggregator = getAggregatorFromConfigRow(aggregatorConfig);
        }
        else aggregator = getAggregatorFromConfigRow(input);

        // run the aggregation and get the aggregated result
        Vector elements = partialResult.toPComposite().toVector();
        // Only RowList elements are aggregated, so non-row-list elements such as the "aggregators"
        // composite that holds the configs are skipped.
        for (int i = 0; i < elements.size(); i++)
            if (((PCollection) elements.get(i)).isRowList())
                aggregator.put((RowList) elements.get(i));
        return aggregator.getAggregation();
    }

    /**
     * Gets the aggregator configuration for the specified aggregator from a certain directory within a previously
     * saved "sqresult"-PCollection.
     * 
     * @param partialResult
     * @param aggregatorName
     * @return
     */
    private Row getAggregatorConfigFromPartialResult(PCollection partialResult, String aggregatorName)
    {
        PComposite aggregators = null;
        Row configRow = null;
        // Only the direct children of the partial result are searched, and the first composite
        // named "aggregators" (ignoring case) wins.
        Vector elements = partialResult.toPComposite().toVector();
        for (int i = 0; i < elements.size(); i++)
            if (((PCollection) elements.get(i)).isPComposite())
            {
                PComposite composite = (PComposite) elements.get(i);
                if (composite.getName().equalsIgnoreCase("aggregators"))
                {
                    aggregators = composite;
                    break;
                }
            }
        // Returns null rather than throwing, so the caller decides how a missing configuration is
        // reported.
        if (aggregators == null) return null;
        elements = aggregators.toVector();
        for (int i = 0; i < elements.size(); i++)
            if (((PCollection) elements.get(i)).isRow())
            {
                Row row = (Row) elements.get(i);
                // Names compare trimmed and case-insensitively; for example a row named " Sum "
                // matches aggregator_name "sum", and the first matching row is returned.
                if (row.column("name").toString().trim().equalsIgnoreCase(aggregatorName))
                {
                    configRow = row;
                    break;
                }
            }
        return configRow;
    }

    /**
     * Aggregates a "sqresult"-PCollection that is still in memory.
     * 
     * @param input
     * @param lastResult the "sqresult"-PCollection
     * @return the aggregation
     * @throws Exception
     */
    private PCollection aggregateSqResult(Row input, PCollection lastResult) throws Exception
    {
        Aggregator aggregator = null;
        if (input.columnExists("aggregator_name"))
        {
            String aggregatorName = input.column("aggregator_name").toString().trim();
            Row aggregatorConfig = getAggregatorConfigFromSqResult((PComposite) lastResult,
                    aggregatorName);
            if (aggregatorConfig == null) throw new Exception("No configuration found for aggregator '" + aggregatorName + "'");
            aggregator = getAggregatorFromConfigRow(aggregatorConfig);
        }
        else aggregator = getAggregatorFromConfigRow(input);
        PComposite lastResultComposite = (PComposite) lastResult;
        // The in-memory result is assumed to nest its data as the first element, then its
        // "targethits" child, then that child's "presentation" child; the row lists found there
        // are what gets aggregated.
        Vector elements = lastResultComposite.get(0).toPComposite().get("targethits").toPComposite().get("presentation").toVector();
        for (int i = 0; i < elements.size(); i++)
            if (((PCollection) elements.get(i)).isRowList())
                aggregator.put((RowList) elements.get(i));
        return aggregator.getAggregation();
    }

    /**
     * Gets the aggregator configuration for the specified aggregator from a certain directory within a
     * "sqresult"-PCollection that is still in memory.
     * 
     * @param sqResult
     * @param aggregatorName
     * @return
     */
    private Row getAggregatorConfigFromSqResult(PComposite sqResult, String aggregatorName)
    {
        PComposite aggregators = null;
        Row configRow = null;
        // The in-memory layout differs from the saved one: the "aggregators" composite is searched
        // three levels down, following the first element at each level, instead of among the
        // top-level children.
        Vector elements = sqResult.get(0).toPComposite().get(0).toPComposite().get(0).toPComposite().toVector();
        for (int i = 0; i < elements.size(); i++)
            if (((PCollection) elements.get(i)).isPComposite())
            {
                PComposite composite = (PComposite) elements.get(i);
                if (composite.getName().equalsIgnoreCase("aggregators"))
                {
                    aggregators = composite;
                    break;
                }
            }
        // Same contract as the saved-result lookup: null when either the composite or a matching
        // row is missing.
        if (aggregators == null) return null;
        elements = aggregators.toVector();
        for (int i = 0; i < elements.size(); i++)
            if (((PCollection) elements.get(i)).isRow())
            {
                Row row = (Row) elements.get(i);
                if (row.column("name").toString().trim().equalsIgnoreCase(aggregatorName))
                {
                    configRow = row;
                    break;
                }
            }
        return configRow;
    }

    /**
     * Formats the first row list of the last result with the requested presentation and aggregates the formatted
     * row lists.
     */
    private PCollection aggregateLastResult(Row row, PCollection lastResult) throws Exception
    {
        Aggregator aggregator = getAggregatorFromConfigRow(row);
        // Both the aggregator and the presentation are resolved before any formatting, so a bad
        // config row fails before the last result is touched.
        Presentation presentation = getPresentation(row);
        PComposite lastResultComposite = (PComposite) lastResult;
        // Only the first element of the last result is formatted, and it must convert to a
        // RowList.
        RowList rowListToFormat = lastResultComposite.get(0).toRowList();
        // The input row and the global CBInfo parameters are combined as the default values that
        // the presentation uses while formatting.
        ValueInterface defaultValues = new CascadingAdapter(new RowAdapter(row), new ParamAdapter(GlobalRessources.getInstance()
                .getCBInfoParam()));
        PComposite formmattedResult = presentation.format(rowListToFormat, defaultValues);

        // The formatted result can hold several row lists, and each one is fed into the same
        // aggregator.
        Vector elements = formmattedResult.toVector();
        for (int i = 0; i < elements.size(); i++)
            if (((PCollection) elements.get(i)).isRowList())
                aggregator.put((RowList) elements.get(i));
        return aggregator.getAggregation();
    }

    private synchronized Presentation getPresentation(Row row) throws Exception
    {
        // Both columns are checked before any lookup, so a missing one is reported by name instead
        // of failing later.
        if (!row.columnExists("presentationName")) throw new Exception("Column 'presentationName' missing in input");
        if (!row.columnExists("module")) throw new Exception("Column 'module' missing in input");
        String module = row.column("module").toString().trim();
        GlobalRessources globalRessources = GlobalRessources.getInstance();
        String modulesDir = globalRessources.getCBInfoParam().getLocalStringValue("cbinfo.modules.dir");
        // The directory is built as modules dir + "/" + module root + "/presentations"; for
        // example modules dir "m" and module root "geo" give "m/geo/presentations".
        String presentationsDir = modulesDir + "/" + globalRessources.getModuleManager().getModule(module).getRootDir()
                + "/presentations";
        String presentationName = row.column("presentationName").toString().trim();
        // The presentation is resolved by name within that directory through the shared document
        // cache.
        return PresentationManager.getInstance().getPresentation(presentationName, presentationsDir,
                globalRessources.getDocumentCache());
    }

    /**
     * Gets an aggregator that is configured accrding a configuratuon row. All other arguments of the config row, not
     * explicly mentioned in the builderCalls are ignored.
     * 
     * @param input
     * @return
     * @throws Exception
     */
    private Aggregator getAggregatorFromConfigRow(Row input) throws Exception
    {
        // "type" and "nameOfValueColumn" are the only required columns; every other column is
        // optional and only overrides a builder default.
        if (!input.columnExists("type")) throw new Exception("Column 'type' missing in input");
        if (!input.columnExists("nameOfValueColumn")) throw new Exception("Column 'nameOfValueColumn' missing in input");
        String typeName = input.column("type").toString().trim();
        String nameOfValueColumn = input.column("nameOfValueColumn").toString().trim();

        // The type string is converted with Aggregator.type.parseType, and the builder starts from
        // the type and the value column.
        AggregatorBuilder builder = new AggregatorBuilder(Aggregator.type.parseType(typeName), nameOfValueColumn);
        if (input.columnExists("name"))
        {
            String name = null;
            // A null value leaves the builder's default in place. The same pattern applies to each
            // optional column below; for the group and count columns a blank value does too.
            if ((name = input.column("name").toString()) != null) builder.name(name.trim());
        }

        if (input.columnExists("nameOfGroupByColumn"))
        {
            String nameOfGroupByColumn = null;
            // For the group-by column a blank value such as "  " is skipped too, so grouping is
            // only enabled by a non-blank column name.
            if ((nameOfGroupByColumn = input.column("nameOfGroupByColumn").toString()) != null && !nameOfGroupByColumn.trim().equals(""))
                builder.groupByColumnName(nameOfGroupByColumn.trim());
        }
        if (input.columnExists("nameOfCountColumn"))
        {
            String nameOfCountColumn = null;
            if ((nameOfCountColumn = input.column("nameOfCountColumn").toString()) != null && !nameOfCountColumn.trim().equals(""))
                builder.countColumnName(nameOfCountColumn.trim());
        }
        if (input.columnExists("entity"))
        {
            String entity = null;
            if ((entity = input.column("entity").toString()) != null) builder.entity(entity.trim());
        }

        if (input.columnExists("displayName"))
        {
            String displayName = null;
            if ((displayName = input.column("displayName").toString()) != null) builder.displayName(displayName.trim());
        }
        if (input.columnExists("display"))
        {
            String display = null;
            if ((display = input.column("display").toString()) != null) builder.display(display.trim());
        }

        // The aggregator is built only after all optional settings have been applied to the
        // builder.
        return builder.build();
    }

    /**
     * Gets a requested partial result of a previously saved "sqresult"-PCollection from the CBInfo session.
     * 
     * @param sessionState
     * @param input
     * @return
     * @throws Exception
     */
    private PCollection getPartialResult(SessionState sessionState, Row input) throws Exception
    {
        // The CBInfo session is located from the input row, not from sessionState, which this
        // method does not use.
        CBInfoServerSession session = CBInfoSessionManager.getCBInfoSession(input);
        // "position" is read without an existence check, so unlike "pcolid" it must be present.
        int position = input.column("position").toInt();
        String pcolId = null;
        // pcolId stays null when the column is absent and is passed on as null.
        if (input.columnExists("pcolid")) pcolId = input.column("pcolid").toString();
        // Saved results are always read under the fixed key "spatialquery_result_formatted".
        return session.getPCollection("spatialquery_result_formatted", position, pcolId);
    }
}
