/*
 * Returns a value from a pcollection saved in a server session. It is looked up by session id,
 * save name, an optional collection id and a save position. A saved column is returned whole as
 * text, a row gives the named column, and a row list gives that column of its first row.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vellatra.jdaf.pcollection.PCollection;

public class GetSavedString extends AbstractFunction
{
	private String name="GetSavedString";

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getReturnType() {
	   return "java.lang.String";
	}
	
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException
	{
		try
		{
			String sessionId=(String)parm[0];
			String saveName=(String)parm[1];
			String pcolId=null;
			int savePosition=Integer.MAX_VALUE;
			String columnName=null;
			
			// An empty collection id counts as none.
			if (parm.length>2 && parm[2]!=null && !((String)parm[2]).equals("")) pcolId=(String) parm[2];
			// The position arrives as a Double and is truncated, so 2.7 becomes 2; when it is
			// absent, it stays Integer.MAX_VALUE.
			if (parm.length>3 && parm[3]!=null) savePosition=(int)((Double)parm[3]).doubleValue();		
			if (parm.length>4 && parm[4]!=null) columnName=(String)parm[4];
			
			CBInfoServerSession ses=CBInfoSessionManager.getInstance().getSession(sessionId);			
			PCollection pcol=ses.getPCollection(saveName, savePosition, pcolId);
			
			 if (pcol==null) return null;
			 if (pcol.isColumn()) return pcol.toColumn().toString();
			 if (pcol.isRow()) return pcol.toRow().column(columnName).toString();
			 if (pcol.isRowList()) return pcol.toRowList().row(0).column(columnName).toString();
				
			 throw new ExprException(3,"Saved pcollection is not a Row");
			 
		}
		catch(Exception e)
		{
			// Errors, including the shape error above, are rethrown with code 3 and only their
			// message, without the original stack trace.
			throw new ExprException(3,"Error in function '" + name + "'. " + e.getMessage());
		}
	}
}
