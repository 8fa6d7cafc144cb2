package com.vellatra.cbinfo.request.server.userdata;

import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.request.server.DatasourceHandler;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.tormeria.spatialmap.rest.exception.SpmBadRequestException;

import java.util.List;


/**
 * 
 * Copies CSV file from the filesystem into a table in the userdata database
 */
public class UploadCSVfile implements UploadHandlerInterface {
		
	private static final JdafLogger logger = new JdafLogger(UploadCSVfile.class);

		
	public final static String S_module_userdata_upload_defaultencoding = "module.userdata.upload.defaultencoding";
	

	public UploadCSVfile() {
		
	}

	@Override
	public String getName() {
		return "CSV";
	}

	
	@Override
	public String getPrimaryExtension() {
		return ".csv";
	}	

	@Override
	public String getRequiredExtensions() {
		return ".csv";	
	}

	@Override
	public boolean isType(List<String> filenames) {		
		return UploadUtils.haveExtension(filenames, getPrimaryExtension());
	}
	

	/**
	 * A CSV upload is a single file, so the type check is also the completeness check.
	 */
	@Override
	public boolean hasAllFiles(List<String> filenames) {
		return UploadUtils.haveExtension(filenames, getPrimaryExtension());
	}	
	

	/**
	 * Returns null on success, or the refusal of an empty file, or the import's errormsg when the
	 * result comes back as a single row. Steps must stay in order: the table needs its columns
	 * before rows can be copied in.
	 */
	@Override
	public String importFile(String datasourceid, String basefile, String tablename, 
			String srcencoding, CBInfoServerSession cbinfosession, 
			boolean convertLinesToPoints) throws Exception {
								
									
		String smql = "SELECT * FROM File('"+basefile+".csv"+"')";

		logger.test("UploadCSV: smql: '"+smql+"'");
						
		// Mark the table as active
		UploadUtils.markDatasourceActive(datasourceid);

		// Create the table
		UserdataHandler.createUserTable(datasourceid, tablename, "geometry");		
		UserdataHandler.markUserdataCatalogForReload();		

		// Add columns
		try {
			addColumns(cbinfosession, datasourceid, smql);
		} catch (SpmBadRequestException e) {
			return e.getMessage();
		}

		// Copy the data
		PCollection pc = copy(cbinfosession, datasourceid, smql);
		
		String rc = null;
		
		// Only a row result signals failure; null or any other result counts as success.
		if(pc!=null && pc.isRow()) {
			rc = pc.toRow().column("errormsg").toString();
			logger.warn("CSV upload failed: "+ rc + ". Datasource: "+datasourceid+" SMQL: "+smql);
		}
		if(rc == null) {
			// Save the detected geometry type in the catalog, as the other uploads do
			SpatialIterator iter = (SpatialIterator) cbinfosession.getDatasourceManager().getDatasource(datasourceid).getIterator("read", null);
			String geometryType;
			try {
				geometryType = UserdataHandler.getUserDataFullGeometryType(iter);
			} finally {
				iter.close();
			}
			if (geometryType != null)
				UploadUtils.setGeometryType(datasourceid, geometryType);
		}
																		

		return rc;
	}
	
	private PCollection copy(CBInfoServerSession cbinfosession, String datasourceid, String smql) throws Exception {
		Row params = UploadUtils.createRow(new int[] {5,5,5},
				"sessionid", cbinfosession.getSessionId(),
				"todatasource", datasourceid,
				"smql", smql);
		
		SimpleRequest req = new SimpleRequest("datasource", "import");
		req.setInput(params);
		
        DatasourceHandler datasourceHandler = new DatasourceHandler();
		PCollection pc;
				
		// execute
		pc = datasourceHandler.execute(null, req, null);
		
		return pc;
	}
	
	
	/**
	 * Column layout comes from the first row's metadata only. An empty file is refused here, before
	 * any copy; importFile returns the refusal, so the upload removes the catalog entry and table.
	 */
	private void addColumns(CBInfoServerSession cbinfosession, String datasourceid, String smql) throws Exception {
		Iterator iter = null;
		
		// The iterator is closed in finally, even when the empty-file check throws.
		try{
			// Execute smql - reading only a single row (if available)
			iter = cbinfosession.getDatasourceManager().excuteSMQL2Iterator(smql, null,null);
			
			if(iter==null || !iter.hasNext()) {
				throw new SpmBadRequestException("CSV file is empty");
			}
			
			Row r = (Row)iter.next();
			RowMetadata rm = r.getMetadata();

			 UserdataHandler.addColumnsToTable(cbinfosession, datasourceid, rm);
		}	
		finally{
			// Close
			if(iter!=null)iter.close();			
		}			
	}

}
