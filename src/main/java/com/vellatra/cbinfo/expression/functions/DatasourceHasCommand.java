package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.ValueInterfaceUtil;

/**
 * Functionexpression: <br>
 * FUNCTION:param1,param2,... <br>
 * <br>
 * Parameter: parm[0]= datasource (from session if set) <br>
 * parm[1]= command <br>
 * <br>
 * function name: DatasourceHasCommand <br>
 */

public class DatasourceHasCommand extends AbstractPredicateFunction
{

	private static final int	PARM_COUNT	= 2;

	private String						name				= null;

	public DatasourceHasCommand()
	{
		name = "DatasourceHasCommand";
	}

	/**
	 * Evaluates the function and returns a boolean value.
	 * 
	 * @param parm - parameters of the function
	 * @param v - sessionid will be extracted by cbinfo
	 * @return boolean - 'true' if the command exists in the given datasource and 'false' if it doesn't
	 * @throws ExprException
	 */
	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException
	{
		// Parameters beyond the second are ignored.
		if (parm.length < PARM_COUNT)
			throw new ExprException("Error in function '" + name + "'. Wrong number of arguments. " + "Usage: datasource, command");
		try
		{
			DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();
			String datasourceName = (String) parm[0];
			String command = (String) parm[1];

			// Get datasource from session if set
			if (v != null)
			{
				CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(ValueInterfaceUtil.createRow(v));
				if (ses != null)
					dm = ses.getDatasourceManager();
			}

			// Check if command exists
			Datasource ds = dm.getDatasource(datasourceName);
			if (ds == null)
				return false;
			// The command name is lowercased before the lookup.
			return (ds.getCommand(command.toLowerCase()) != null);
		} catch (Exception e)
		{
			ExprException e2 = new ExprException(3, "Error in function '" + name + "'. " + e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}

	/**
	 * 
	 * @return name
	 */
	public String getName()
	{
		return this.name;
	}

}
