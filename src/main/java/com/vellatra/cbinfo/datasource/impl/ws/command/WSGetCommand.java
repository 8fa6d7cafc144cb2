/*
 * GET variant of the web-service command. It builds the URL from the input row, sends it with the
 * configured headers and any basic credentials from the endpoint, records the request time, and
 * parses the response into a RowList through the base class. createIterator wraps that list in an
 * in-memory iterator, spatial when the context names a geometry column.
 */
package com.vellatra.cbinfo.datasource.impl.ws.command;

import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.impl.ws.WSContext;
import com.vellatra.cbinfo.datasource.impl.ws.WSEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.HttpUtil;
import com.vellatra.jdaf.pcollection.Base64;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.util.Properties;

import org.w3c.dom.Node;

public class WSGetCommand extends WSCommand
{
    private static final String AUTHORIZATION = "Authorization";


    public WSGetCommand(Node config, WSContext context) throws Exception
    {
        super(config);
        setDebug(context.isDebug());
    }


	public String getDescription()
	{
		return "WS get";
	}

	/**
	 * Does nothing, unlike the base version, which clears the name.
	 */
	public void remove() throws Exception
	{
	}

    public Object execute(WSContext context, Row rInput) throws Exception
    {
        String urlString = buildUrl(context, rInput);
        return execute(context, urlString);
    }


    /**
     * Overload that takes a ready-made URL, bypassing buildUrl and the parameter config.
     */
    public Object execute(WSContext context, String urlString) throws Exception
    {
		long start = System.currentTimeMillis();

		String response = null;
		try
		{
	        WSEndpoint endp = (WSEndpoint )context.getEndpoint();
	        Properties auth = null;
	        if (endp.getAuthPassword()!=null && endp.getAuthUser()!=null && endp.getAuthPassword()!=null)
	        {
		        auth = new Properties ();
		        // Values are trimmed before joining. For example, type "Basic", user "u" and
		        // password "p" give "Basic dTpw". getBytes uses the platform default charset.
		        String userpass = endp.getAuthUser().trim() + ":" + endp.getAuthPassword().trim();
		        String s = endp.getAuthType() + " " + new String(Base64.encodeBytes( userpass.getBytes()));
		        auth.setProperty(AUTHORIZATION, s);
	        }

	        response = HttpUtil.getXml(urlString, httpHeaders, auth, "utf-8", isDebug());
	    }
		finally
		{
			// Runs in finally, so failed requests are timed too. Milliseconds become seconds, for
			// example 1500 ms gives 1.5. Parsing comes after and is not timed.
			double elapsed = (System.currentTimeMillis()-start)/1000D;
			GlobalRessources.getInstance().updateStat("stat.ws.execute", elapsed);
		}

        RowList result = parse2RowList(response);
        return result;
    }

    public Iterator createIterator(WSContext context, Row input) throws Exception
    {
        RowList rl = (RowList )execute(context, input);

		if (rl==null) return new MEMIterator((RowList )null, true);
		// The geometry column from the context selects the spatial iterator over the same rows.
		if (context.getGeometryColumn()!=null) return new MEMSpatialIterator(rl, context.getGeometryColumn(), true);
		return new MEMIterator(rl, true);
    }

}
