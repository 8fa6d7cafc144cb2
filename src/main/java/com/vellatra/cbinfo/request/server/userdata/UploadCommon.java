/*
 * Runs the database steps that follow an upload, each through a named command of a datasource: the
 * optional post-upload command on userdata.tables, then, for Oracle only, a sequence seeded past
 * the table's largest key whose name is stored via userdata.catalog. Each helper opens its own
 * connection and closes it in a finally block. The writing helpers commit on their own, so a later
 * failure leaves earlier steps committed. postUpload chains these steps and logs any exception
 * instead of throwing it.
 */
package com.vellatra.cbinfo.request.server.userdata;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.impl.database.DbEndpointType;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowBuilder;

public class UploadCommon {
	
	private static final JdafLogger logger = new JdafLogger(UploadCommon.class);
	
	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private UploadCommon(){		
	}

	
	/**
	 * Order matters here: the largest key is read after the post-upload command has run, and the
	 * sequence must exist before its name is recorded. For example, a largest key of 41 gives
	 * tablename_seq starting at 42. When read-max-id yields no row, 0 is used and the sequence
	 * starts at 1.
	 */
	public static void postUpload(DbEndpointType dbtype, String datasourceid, String tablename, 
			String pkcolumn, String geometrycolumn, 
			CBInfoServerSession session) {
		try{
			runPostUpload(datasourceid, tablename, pkcolumn, geometrycolumn);

			if(dbtype==DbEndpointType.ORACLE) {
				long max = readMaxId(tablename, pkcolumn);		

				createSequence(datasourceid, tablename+"_seq", max+1);			
				setSequenceName(datasourceid, tablename+"_seq");			
			}
		}catch(Exception e) {
			logger.error(e);
		}
	}
	
	
	public static void runPostUpload(String datasource_id, String tablename, String pkcolumn, String geometrycolumn) throws Exception{
		Connection con = null;	

		try {
			Datasource ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.tables");
			con = ds.getEndpoint().createConnection();

			// parameters
			Row params = new RowBuilder()
				.string("id", datasource_id)
				.string("tablename", tablename)
				.string("pkcolumn",  pkcolumn)
				.string("geometrycolumn",  geometrycolumn)
				.build();

			// A missing post-upload command is allowed; then nothing is executed or committed.
			Command cmd = ds.getCommand("post-upload");

			if(cmd!=null) {
				con.execute(cmd, ds.getContext(), params);
				con.commitTransaction();
			}

		}finally {
			if(con!=null) {
				con.close();						
			}
		}			
	}
	
	
	/**
	 * Returns the first column of the first result row as a long, or 0 when the command gives no
	 * iterator or no row. The iterator is closed before the connection.
	 */
	public static long readMaxId(String tablename, String pkcolumn) throws Exception{
		Connection con = null;

		try {
			Datasource ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.tables");
			con = ds.getEndpoint().createConnection();
			
			// parameters
			Row params = UploadUtils.createRow(new int[] {5,5},
					"tablename", tablename, 
					"pkcolumn", pkcolumn);
			
			
			Iterator iter = con.createIterator(ds.getCommand("read-max-id"), ds.getContext(), params);
		
			try{				
				if(iter!=null && iter.hasNext()) {
					Row r = (Row)iter.next();
					return r.column(0).toLong();
				}
				
			}finally {
				if(iter!=null)	iter.close();
			}

		}finally {
			if(con!=null) {
				con.close();						
			}
		}		
		
		return 0;
	}
	


	
	public static void createSequence(String datasource_id, String sequencename, long initialvalue) throws Exception{
		Connection con = null;

		try {	
			Datasource ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.tables");
			con = ds.getEndpoint().createConnection();
			
			// parameters
			Row params = UploadUtils.createRow(new int[] {5,5,4},
					"id", datasource_id, 
					"sequencename", sequencename,
					"initialvalue", Long.toString(initialvalue));
			
			con.execute(ds.getCommand("create-sequence"), ds.getContext(), params);
			con.commitTransaction();

	
		}finally {
			if(con!=null) {
				con.close();						
			}				
		}	
	}
	
	
	
	public static void setSequenceName(String datasource_id, String sequencename) throws Exception{
		Connection con = null;

		try {		
			// Writes to the catalog datasource, not to userdata.tables where the sequence itself
			// was created.
			Datasource ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.catalog");
			con = ds.getEndpoint().createConnection();
			
			// parameters
			Row params = UploadUtils.createRow(new int[] {5,5},
					"id", datasource_id, 
					"sequencename", sequencename);
			
			con.execute(ds.getCommand("set-sequencename"), ds.getContext(), params);
			con.commitTransaction();						

		}finally {
			if(con!=null) {
				con.close();						
			}				
		}
	}
}
