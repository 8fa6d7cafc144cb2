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
 * Parameter: parm[0]= datasourcename {sessionid} <br>
 * <br>
 * function name: DatasourceDefined <br>
 * {...} optioneller Parameter
 */

public class DatasourceDefined extends AbstractPredicateFunction
{

	private String	name	= "DatasourceDefined";

	public DatasourceDefined()
	{
	}

	/**
	 * 
	 * @return name
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * 
	 * @param parm
	 * @param v
	 * @return boolean
	 * @throws ExprException
	 */
	public boolean evaluateBoolean(Object[] parm, ValueInterface v) throws ExprException
	{
		try
		{
			DatasourceManager dm = null;
			// An explicit session id as the second parameter takes precedence over the session
			// derived from v.
			if (parm.length > 1)
			{
				// Get with given sessionid
				CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession((String) parm[1]);
				dm = ses.getDatasourceManager();
			}
			else
			{
				// Get datasourcemanager of current session
				dm = GlobalRessources.getInstance().getDatasourceManager();
				if (v != null)
				{
					CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(ValueInterfaceUtil.createRow(v));
					if (ses != null)
						dm = ses.getDatasourceManager();
				}
			}

			Datasource ds = dm.getDatasource((String) parm[0]);
			if (ds == null)
				return false;
			return true;

		} catch (Exception e)
		{
			// Any failure, including an unknown session id, yields false rather than an error.
			return false;
		}
	}
}
