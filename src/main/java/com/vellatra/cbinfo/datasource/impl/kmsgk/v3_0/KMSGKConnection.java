/*
 * Wraps a remote geo-keys web service behind the generic Connection interface. createIterator
 * checks the command, context and input types, builds the service facade on first use, and lets
 * the context's function fetch an array of value objects with the stored SRS and credentials. That
 * array is wrapped in a KMSGKIterator, which the context may then compose with further iterators.
 * execute drains such an iterator into one RowList. Transactions do nothing, and close drops the
 * facade and the stored credentials.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0;

import com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.command.KMSGKReadCommand;
import com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0.func.IGKfunction;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeImpl;
import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeService;
import dk.evvania.kortforsyningen.v3_0.IGeoKeysFacadeServiceLocator;

import javax.xml.rpc.ServiceException;

public class KMSGKConnection implements Connection {
	private static final JdafLogger logger = new JdafLogger(KMSGKConnection.class);

	private String login = null;
	private String password = null;
	private String srs = null;
	private IGeoKeysFacadeService service = null;
	private IGeoKeysFacadeImpl geoKeysFacade = null;
	
	/**
	 * Only stores the values, so no service call is made until the first createIterator.
	 */
	public KMSGKConnection(String login, String password, String srs) throws Exception {
		this.login = login;
		this.password = password;
		this.srs = srs;
	}

	/**
	 * close only nulls fields, so a second call after an explicit close just nulls them again.
	 */
	protected void finalize() throws Throwable{
		try {
			close();
		}
		finally {
			super.finalize();
		}	
	}
	
	public void close() throws Exception {
		geoKeysFacade = null;
		service = null;
		login = null;
		password = null;
		srs = null;
    }

	// must call before used
	private void openGeoKeysFacade() throws ServiceException {
		// The facade is built once and reused by later calls, and because close resets service,
		// the next call after close builds a new one.
		if (service == null) {
			service = new IGeoKeysFacadeServiceLocator();
		    geoKeysFacade = service.getgeokeys();
		}
	}
	
	
	public void beginTransaction() throws Exception {
	}

	public void commitTransaction() throws Exception {
	}

	public void rollbackTransaction() throws Exception {
	}

	
	/**
	 * Returns null rather than an empty list when the iterator yields no non-null rows, since the
	 * list's metadata is taken from the first row found.
	 */
	public Object execute(Command command, Object context, Object input) throws Exception {
		Iterator iter = createIterator(command, context, input);
		RowList rl = null;

		if (iter != null) {
			while (iter.hasNext()) {
			    Row r = (Row) iter.next();
			    if (r != null) {
					if (rl == null) {
						rl = r.getMetadata().createRowList();
					}
					
					rl.add(r);
			    }
			}
	
			iter.close();
			iter = null;
		}

		return rl;
	}

	
	public Iterator createIterator(Command command, Object context, Object input) throws Exception {
		// Input may be null or a Row, while command and context must have the exact expected
		// types.
		if (!(command instanceof KMSGKReadCommand)) {
			throw new Exception("Only KMSGKCommand objects supported");
		}

		if (!(context instanceof KMSGKContext)) {
			throw new Exception("Only KMSGKContext objects supported");
		}
		
		if ((input != null) && !(input instanceof Row)) {
			throw new Exception("Only Row objects supported");
		}
	
		KMSGKContext kmsGKContext = (KMSGKContext)context;
		IGKfunction fnc = kmsGKContext.getFunction();
		
		// The facade is set up before the timer starts, so its setup is not counted in the
		// statistic.
		openGeoKeysFacade();
		
		long start = System.currentTimeMillis();
		Object[] vo = null;
		
		try {
			vo = fnc.getVO(geoKeysFacade, srs, login, password, (Row)input);
		}
		finally {
			if (vo == null || vo.length == 0) {
				logger.error(fnc.getClass().getName() + " calling GST returned no data");
			}

			double elapsed = (System.currentTimeMillis() - start) / 1000.0;		
			GlobalRessources.getInstance().updateStat("stat.kmsgeokey.execute", elapsed);
		}
		

		// vo may be null or empty here and is passed to the iterator as it is.
		Iterator iter = new KMSGKIterator(fnc, vo);
		
		if (iter != null) {
			// The context may wrap the iterator, using the same input row.
			iter = kmsGKContext.composeIterator(iter, (Row) input);
		}
	
		return iter;
	}	

}
