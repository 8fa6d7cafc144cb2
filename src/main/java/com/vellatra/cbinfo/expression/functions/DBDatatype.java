package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.database.DBEndpoint;
import com.vellatra.cbinfo.datasource.impl.redirect.DSRedirectEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;

/**
 * Functionexpression: <br>
 * FUNCTION,p1,p2[,p3] <br>
 * <br>
 * p1: datasource or endpoint name <br>
 * p2: column or type name <br>
 * p3: length (optional) <br>
 * <br>
 * function name: dbdatatype <br>
 */

public class DBDatatype extends AbstractDBFunction
{

	private String					name				= "dbdatatype";

	private static final int	PARM_COUNT	= 3;

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getReturnType()
	{
		return "java.lang.String";
	}

	/**
	 * 
	 * @param parm
	 * @param v
	 * @return String
	 * @throws ExprException
	 */
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException
	{
		try
		{
			// Check parameter count
			if (parm.length != PARM_COUNT && parm.length != PARM_COUNT - 1)
				throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " + "Usage: datasource/endpoint, columnname/typename [, length]");

			// Initialize
			DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();
			// Get datasourcemanager of session
			if (v != null)
			{
				CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(ValueInterfaceUtil.createRow(v));
				if (ses != null)
					dm = ses.getDatasourceManager();
			}

			String endpOrDsName = (String) parm[0];
			// This local shadows the field only inside the try block, so the catch message still
			// uses "dbdatatype".
			String name = (String) parm[1];

			// Normalize to JDS datetypes for native type
			if (name.equalsIgnoreCase("double"))
				name = "number";
			else if (name.equalsIgnoreCase("int"))
				name = "integer";
			else if (name.equalsIgnoreCase("long"))
				name = "integer";

			// The length must arrive as a Double and is rounded, e.g. 10.6 becomes 11; without it,
			// 0 is used.
			int length = (parm.length == 3 ? (int) Math.round(((Double) parm[2]).doubleValue()) : 0);

			// Get endpoint
			Endpoint endpoint = null;
			// Try endpoint name first
			try
			{
				// A failed endpoint lookup is ignored and the name is then tried as a datasource.
				endpoint = dm.getEndpoint(endpOrDsName);
			} catch (Exception ex)
			{
			}
			// If datasource name, get datasource and endpoint
			if (endpoint == null)
			{
				Datasource ds = dm.getDatasource(endpOrDsName);
				if (ds == null)
					throw new Exception("Datasource '" + endpOrDsName + "' is not defined");
				endpoint = ds.getEndpoint();
				// Get first none redirect datasource
				if (endpoint != null && endpoint instanceof DSRedirectEndpoint)
				{
					// Get not redirect ds
					ds = getFirstNoneRedirectDatasource(ds);
					if (ds == null)
						throw new Exception("Non-redirect datasource of '" + endpOrDsName + "' can not be derived");
					endpoint = ds.getEndpoint();
				}
			}

			// Check if endpoint is valid
			if (!(endpoint instanceof DBEndpoint))
				throw new Exception("Endpoint (of) '" + endpOrDsName + "' is not a database endpoint");
			DBEndpoint dbEndpoint = (DBEndpoint) endpoint;

			// Albeit the method call has not its intended purpose, using
			// getNativeDatatype() effectively returnes the datatype name
			String typename = dbEndpoint.getNativeDatatype(name.toLowerCase(), length);
			if (typename == null)
				throw new Exception("'" + name + "' is not a valid data type name");

			// Return result
			return typename;
		} catch (Exception e)
		{
			ExprException e2 = new ExprException(3, "Error in function '" + name + "'. " + e);
			// The original stack trace is kept so the wrapped error points at the real failure.
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}
}
