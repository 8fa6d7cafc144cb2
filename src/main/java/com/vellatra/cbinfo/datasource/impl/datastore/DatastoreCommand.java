/*
 * Base for the datastore commands, with helpers for finding the current user and reshaping input.
 * getCurrentUser defers to DatastoreUserProvider. mergeParams copies the context params and then
 * the object params into a new Param, using their string forms.
 */
package com.vellatra.cbinfo.datasource.impl.datastore;

import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.Row;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class DatastoreCommand implements Command
{

    public String getDescription()
    {
	return (null);
    }

    public void remove()
    {
	return;
    }

    protected final CBInfoPMPrincipalInterface getCurrentUser(Row input) throws Exception
    {
	return (DatastoreUserProvider.getCurrentUserInfo(input));
    }

    protected static final Param mergeParams(Param contextParams, Param objectParams)
    {
	Param resultParam = new Param();
	resultParam.setFrom(contextParams.toString());
	resultParam.setFrom(objectParams.toString());

	return (resultParam);
    }

    /**
     * Copies the Param by round-tripping it through toString.
     */
    protected static final Param copyParam(Param paramToCopy)
    {
	return (new Param(paramToCopy.toString()));
    }

    /**
     * Collects the columns whose names start with ds_data_ and keys them without the prefix:
     * column ds_data_color = red gives color -> red. Empty input yields an immutable empty map.
     */
    protected Map<String, String> getMapOfAttributes(Row input)
    {
	Map<String, String> map = null;

	if (input.size() == 0)
	    map = Collections.emptyMap();
	else
	{
	    map = new HashMap<String, String>();

	    for(int i = 0; i < input.size(); i++)
	    {
		Column thisColumn = input.column(i);
		final String attributePrefix = "ds_data_";
		if (thisColumn.getName().indexOf(attributePrefix) == 0)
		{
		    map.put(thisColumn.getName().substring(attributePrefix.length()), thisColumn.toString());
		}
	    }
	}

	return (map);

    }

}
