package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.Row;

/**
 * This iterator filter rows of its master iterator, which do not meet the
 * criteria of the given expression. Only rows of the base iterator that meet
 * the expression criteria are returned. if the criteria fails,
 * <code>null</code> is returned.
 *
 * @see Iterator
 */
public class FilterIterator extends AbstractReadAheadIterator {

    private Predicate predicate = null;
    private ValueInterface defaultValues = null;

    /**
     * @param baseIterator
     * @param predicate Filter expression.
     * @throws Exception
     */
    public FilterIterator(Iterator baseIterator, Predicate predicate)
            throws Exception {

        // Passes Long.MAX_VALUE as maxResults to the three-argument constructor.
        this(baseIterator, predicate, Long.MAX_VALUE);
    }

    /**
     *
     * @param baseIterator
     * @param predicate Filter expression.
     * @param maxResults
     * @throws Exception
     */
    public FilterIterator(Iterator baseIterator, Predicate predicate, long
            maxResults) throws Exception {
        super(baseIterator, maxResults);
        this.predicate = predicate;
    }

    @Override
    protected void finalize () throws Throwable {
        try {
            predicate = null;

        } finally {
            super.finalize();

        }
    }

    public void setDefaultValues(ValueInterface vi) {

        // Affects rows evaluated after this call. Null turns the defaults off.
        defaultValues = vi;
    }

    @Override
    protected Row getModifiedRow(Row baseRow) throws Exception {

        // -1 is passed as the position when the caller supplies none.
        return getModifiedRow(baseRow, -1L);
    }

    @Override
    protected Row getModifiedRow(Row baseRow, long position) throws Exception {
        try {
            ValueInterface values = new RowAdapter(baseRow, position);
            // The defaults are layered behind the row's own values only when set, so the predicate
            // can also resolve names that the defaults supply.
            if (defaultValues != null) {
                values = new CascadingAdapter(values, defaultValues);
            }

            if (!predicate.evaluate(values)) {
                // Null drops the row. A passing row is returned as is, not copied.
                return null;
            }

            return baseRow;
        } catch (Exception e) {
            Exception e2 = new Exception("Error filtering rows with filter '" +
                    predicate.getExpressionString() + "'. " + e.getMessage(), e);
            // The wrapper gets the cause's trace, so the trace points at the evaluation failure,
            // not at this rethrow.
            e2.setStackTrace(e.getStackTrace()); //Keep stacktrace origin
            throw (e2);
        }
    }
}
