/*
 * Checks the geometry column of each row from a spatial master iterator through
 * AbstractReadAheadIterator's getModifiedRow hook. It keeps either the valid rows unchanged or,
 * when inverse is set, error rows that describe the invalid ones. The expressions and the composed
 * error-row layout are built once, from the first non-null row, and reused for every later row, so
 * all rows are expected to share that row's metadata.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

public class GeometryValidIterator extends AbstractReadAheadIterator
{
	private int geoColumnIdx      = -1;
	private boolean inverse       = false;
	/**
	 * Extra columns combined with the master row's columns in error rows: the geometry error text
	 * and the overlap test result.
	 */
	private ColumnMetadata[] errorCm = 
	{
		new ColumnMetadata("geometry_error",        5),
		new ColumnMetadata("geometry_overlap_test", 5)
	};
	private RowMetadata errorRm = new RowMetadata("", errorCm);
	private Predicate isNull = null;
	private Predicate isValid = null;
	private Predicate isOverlapTestOk = null;
	private StringExpression getGeometryError = null;
	
	private static final String OK = "ok";
	private static final String ERROR = "error";
	private static final String GEOMETRY_IS_NULL = "Geometry is null";

	public GeometryValidIterator(SpatialIterator masterIterator, boolean inverse) throws Exception
	{
		super(masterIterator);
		this.inverse = inverse;
	}

	@Override
	protected void finalize() throws Throwable 
	{	
		try
		{
			this.close();
		}
		finally
		{
			super.finalize();
		}
	}

	@Override
	protected Row getModifiedRow(Row r) throws Exception
	{ 	
		if (r == null)
		{
			return null;
		}
		
		// geoColumnIdx below zero means the expressions are not built yet. Each expression names
		// the geo column reported by the base class.
		if (this.geoColumnIdx < 0) 
		{
			String geoColumn   = super.getGeoColumn();
			this.geoColumnIdx  = r.getMetadata().columnIndex(geoColumn);
			String isNullExpr  = "IsNull (" + geoColumn + ") ";
			this.isNull        = new Predicate(isNullExpr);
			String isValidExpr = "IsValid (" + geoColumn + ") ";
			this.isValid       = new Predicate(isValidExpr);
			
			String geometryErrorExpr = "GeometryError(" + geoColumn + ")";
			String overlapErrorExpr  = "CommonInteriorPoint(Buffer(Centroid (" + geoColumn + "),100), " + geoColumn + ")";

			this.getGeometryError  = new StringExpression(geometryErrorExpr);
			this.isOverlapTestOk   = new Predicate(overlapErrorExpr);			
			this.errorRm           = RowMetadata.compose(errorRm,r.getMetadata());
		}

		Row errorRow   = validateRow(r);
		
		// Example: with inverse false, a valid row is returned as is and an invalid one yields
		// null. With inverse true, an invalid row yields its error row and a valid one yields
		// null.
		if (this.inverse)
		{
			if (errorRow != null)
			{
				return errorRow;
			}
			else
			{
				return null;
			}
		}
		else
		{
			if (errorRow != null)
			{
				return null;
			}
			else
			{
				return r;
			}
		}
	}
	
	private Row validateRow(Row r) throws Exception
	{
		boolean geometryIsNull;
		// error stays true for a null geometry, so null geometries always count as invalid;
		// otherwise error is the negated IsValid result.
		boolean error = true;
		
		geometryIsNull = this.isNull.evaluate(new RowAdapter(r));
					
		if (!geometryIsNull)
		{
			error = !this.isValid.evaluate(new RowAdapter(r));
		}
					
		if (error && r != null)
		{
			Row errorRow = this.errorRm.createRow();
						
			if (r != null)
			{
				errorRow.copyValuesByColumnNames(r);
			}
						
			// This check reads the geometry column directly rather than using the IsNull
			// predicate.
			if (r.column(geoColumnIdx).isNull())
			{
				errorRow.column(this.errorCm[0].getName()).set(GEOMETRY_IS_NULL);
			} 
			else 
			{
				try 
				{
					String errorText = this.getGeometryError.evaluate(new RowAdapter(r));
					errorRow.column(this.errorCm[0].getName()).set(errorText);

				} 
				catch (Exception e) 
				{
					// A failing GeometryError evaluation stores the exception text in the error
					// column instead of failing the row.
					errorRow.column(this.errorCm[0].getName()).set(e.toString());
				}				
					
				// Only whether evaluating the overlap predicate throws is recorded: its boolean
				// result is not read, so "ok" means it ran and "error" means it threw.
				try 
				{
					this.isOverlapTestOk.evaluate(new RowAdapter(r));
					errorRow.column(this.errorCm[1].getName()).set(OK);

				} 
				catch (Exception e) 
				{
					errorRow.column(this.errorCm[1].getName()).set(ERROR);
				}							
			}
			
			return errorRow;
		}
		else
		{
			return null;
		}
	}	
}
