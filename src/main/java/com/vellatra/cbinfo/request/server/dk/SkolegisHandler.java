/*
 * Runs four batch jobs over student records for a request handler: geocoding home addresses,
 * computing home-to-school routes and flagging whether they touch unsafe roads, marking whether a
 * student's school is a district school and whether the home lies inside that district, and
 * writing an anonymized copy of a student file. execute picks the job by operation name and hands
 * it the request input as one Row. That row names the datasources and commands to use, and each
 * job resolves them through the session's datasource manager. Each job caps the student count,
 * calls checkAbort once per student, commits writes every ten rows and again at the end, and
 * closes its connections and iterators in finally. Lookup data such as schools and districts is
 * loaded into a Hashtable keyed by trimmed school code before the student loop starts. Apart from
 * constants, no state lives between calls.
 */
package com.vellatra.cbinfo.request.server.dk;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.expression.DatasourceExpression;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.RowCacheIterator;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.DefaultFactory;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.Random;

public class SkolegisHandler extends DefaultFactory implements RequestHandlerInterface {

	/**
	 * Default cap on students processed when the input row has no "antal" column. It is public and
	 * not final, so other code can change this default for every later call.
	 */
	public static int MAX_ELEVER=20000;

	/**
	 * Private constants name the columns read from student, school, district and route rows, or
	 * written to them.
	 */
	private static final String ADR_PUNKT = "adr_punkt";
	private final static String SKOLEKODE="skolekode";
	private final static String ER_DISTRIKTSSKOLE="er_distriktsskole";
	private final static String ELEVREADDATASOURCE="elevreaddatasource";
	private final static String BOPAEL_I_SKOLEDIST="bopael_i_skoledist";
	private final static String NEJ="nej";
	private final static String ANTAL="antal";
	private final static String TRAFIKFARLIGVEJ="trafikfarligvej";
	private final static String TRAFIKFARLIGVEJ2="trafikfarligvej2";
	private final static String TRAFIKFARLIGVEJ3="trafikfarligvej3";
	private final static String JA="ja";

	private final static String CPRNR = "cprnr";
	private final static String AFSTAND="afstand";
	private final static String RUTE="rute";
	private final static String RUTEFEJL="rutefejl";
	private final static String Y1 = "y1";
	private final static String Y2 = "y2";
	private final static String X2 = "x2";
	private final static String X1 = "x1";
	private final static String VEJKODE = "vejkode";
	private final static String KOMKODE = "komkode";
	private final static String SHAPE_WKT = "shape_wkt";
	private final static String ADRESSEFEJL = "adressefejl";


	/**
	 * Public constants name input-row columns whose values are datasource and command names. Each
	 * job reads the ones it needs with column(...).toString().
	 */
	public final static String ELEVDATASOURCE="elevdatasource";
	public final static String ELEVUPDATEDATASOURCE="elevupdatedatasource";
	public final static String ELEVREADCOMMAND="elevreadcommand";
	public final static String ELEVUPDATECOMMAND="elevupdatecommand";
	public final static String ELEVUPDATEERRORCOMMAND="elevupdateerrorcommand";
	public final static String ELEVUPDATE1COMMAND="elevupdate1command";
	public final static String ELEVUPDATE2COMMAND="elevupdate2command";
	public final static String GEOKODREADCOMMAND="geokodreadcommand";
	public final static String GEOKODDATASOURCE="geokoddatasource";
	public final static String ELEVRUTEDATASOURCE="elevrutedatasource";
	public final static String ELEVRUTEWRITECOMMAND="elevrutewritecommand";
	public final static String ELEVRUTEWRITEERRORCOMMAND="elevrutewriteerrorcommand";
	public final static String SKOLEPUNKTERDATASOURCE="skolepunkterdatasource";
	public final static String SKOLEREADCOMMAND="skolereadcommand";
	public final static String BEREGNRUTEDATASOURCE="beregnrutedatasource";
	public final static String BEREGNRUTECOMMAND="beregnrutecommand";
	public final static String DISTRIKTDATASOURCE="distriktdatasource";
	public final static String DISTRIKTREADCOMMAND="distriktreadcommand";
	public final static String USIKKERSKOLEVEJDATASOURCE="usikkerskolevejdatasource";
	public final static String USIKKERSKOLEVEJREADCOMMAND="usikkerskolevejreadcommand";
	public final static String USIKKERSKOLEVEJDATASOURCE2="usikkerskolevejdatasource2";
	public final static String USIKKERSKOLEVEJREADCOMMAND2="usikkerskolevejreadcommand2";
	public final static String USIKKERSKOLEVEJDATASOURCE3="usikkerskolevejdatasource3";
	public final static String USIKKERSKOLEVEJREADCOMMAND3="usikkerskolevejreadcommand3";


	/**
	 * Further columns, used by elevToStr, and the metadata names of the two rows that
	 * beregnElevRuter builds.
	 */
	private static final String FORNAVN = "fornavn";
	private static final String EFTERNAVN = "efternavn";
	private static final String ADRESSE = "adresse1";
	private static final String HUSNR = "husnr";
	private static final String POSTNR = "postnr";
	private static final String ELEVRUTE = "elevrute";
	private static final String ELEVRUTE_INPUT = "elevrute_input";

	public SkolegisHandler() {
		super("skolegis");
	}

	  /**
	   * Execute the request method specified by the SimpleRequest object
	   * 
	   * @param ses the SessionState object for the user
	   * @param req the request to be executed
	   * @param lastResult the result from the previous request in the request chain. This
	   *  might be null in certain cases.
	   *
	   * @return the PCollection resulting from executing the request.
	   */
	  @Override
	  public PCollection execute(SessionState ses, SimpleRequest req, PCollection lastResult) throws Exception {

		  // Operation names are matched case-insensitively, so "Geokod-Elever" also reaches
		  // geokodElever. Only anonymiserElevfil returns a value; the other jobs write their
		  // results through datasource commands and return null.
		  if(req.getOperationName().equalsIgnoreCase("geokod-elever"))
			  return geokodElever(req.getInput().toRow());

		  if(req.getOperationName().equalsIgnoreCase("beregn-elevruter"))
			  return beregnElevRuter(req.getInput().toRow());

		  if(req.getOperationName().equalsIgnoreCase("beregn-transport"))
			  return beregnElevTransport(req.getInput().toRow());

		  if(req.getOperationName().equalsIgnoreCase("anonymiser-elevfil"))
			  return anonymiserElevfil(req.getInput().toRow());

		  // Any name not listed above ends here, and the handler returns nothing for it.
		  throw new Exception("Invalid operation '" + req.getOperationName() + "'");

	  }

	    /**
	     * Geocodes each student address. The address is normalized and validated, one point is
	     * requested from the geocoding command, and then either the point is stored with the
	     * update command or an error text is stored with the error command.
	     */
	    private PCollection geokodElever(Row inputRow) throws Exception {

	    	// The session supplies the datasource manager and is also the object checkAbort polls
	    	// for user cancellation.
	    	CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);

	    	// A non-numeric "antal" throws NumberFormatException here, before any connection is
	    	// opened. Example: "250" processes at most 250 students; an absent column allows
	    	// MAX_ELEVER.
	    	int antal = inputRow.columnExists(ANTAL) ? Integer.parseInt(inputRow.column(ANTAL).toString()) : MAX_ELEVER;
	    	String komKode = inputRow.column(KOMKODE).toString();
		    String elevDatasourceName = inputRow.column(ELEVDATASOURCE).toString();
			String elevReadCommand = inputRow.column(ELEVREADCOMMAND).toString();
			String elevUpdateCommand = inputRow.column(ELEVUPDATECOMMAND).toString();
			String elevUpdateErrorCommand = inputRow.column(ELEVUPDATEERRORCOMMAND).toString();
		    String geokodDatasourceName = inputRow.column(GEOKODDATASOURCE).toString();
			String geokodReadCommand = inputRow.column(GEOKODREADCOMMAND).toString();

			Datasource elevDs = ses.getDatasourceManager().getDatasource(elevDatasourceName);
			Command elevReadCmd = elevDs.getCommand(elevReadCommand);
			Command elevUpdateCmd = elevDs.getCommand(elevUpdateCommand);
			Command elevUpdateErrorCmd = elevDs.getCommand(elevUpdateErrorCommand);

			Datasource geokodDs = ses.getDatasourceManager().getDatasource(geokodDatasourceName);
			Command geokodCmd = geokodDs.getCommand(geokodReadCommand);

	        Connection elevCon = null;
	        Iterator elevIter = null;

	        Connection geokodCon = null;

	        int antalElever=0;
	        int antalElevKanIkkeGeokode=0;

	        try{

	        	// The student read and the student updates share elevCon, so the updates run in
	        	// the transaction that commitTransaction and rollbackTransaction act on.
	        	elevCon = elevDs.getEndpoint().createConnection();
		        elevIter = elevCon.createIterator(elevReadCmd, elevDs.getContext(), inputRow);

		        geokodCon = geokodDs.getEndpoint().createConnection();
		        int updateCount=0;

		        // The loop stops at whichever comes first: the iterator runs out or the cap
		        // reaches zero. antalElever also counts null rows, which are skipped below.
		        while(elevIter.hasNext() && antal>0){

		        	antalElever++;
		        	antal--;

		        	checkAbort(ses);

		        	Row elev = (Row)elevIter.next();

		    		if(elev!=null){

		    			elev = elev.copy().toRow();
			    		// The house number is normalized before validation and geocoding, so both
			    		// see the stripped value, and that value is what gets written back.
			    		justerHusnr(elev);

			    		// Valider elevens adresse
		    			String adressefejl = validerAdresse(komKode, elev); // Check om elevens adresse er fuldt udfyldt

			    		// Geokod adressen hvis den er fuldt udfyldt
			    		Geometry geokodning = null;
			    		// Only a fully filled address is sent to the geocoding service. Otherwise
			    		// the validation text becomes the stored error.
			    		if(adressefejl==null){

			    			RowList rl = null;
			    			try{
			    				rl = (RowList)geokodCon.execute(geokodCmd, geokodDs.getContext(), elev);
			    			}
			    			catch(Exception e){
			    				adressefejl = e.getMessage(); // Fejl under execute geokodCmd
			    			}

			    			// Check om geokodningstjenesten returnerer adressepunkt
			    			if(rl!=null&&rl.size()>0){
				    			// Exactly one returned row is accepted. Two or more are treated as
				    			// an ambiguous address and nothing is stored.
				    			if(rl.size()>1){ // For mange punkter fundet
				    				adressefejl = "Geokodningstjenesten returnerer flere punkter. Adressen er ikke entydig";
				    			}
				    			else{
					    			geokodning = rl.row(0).column(SHAPE_WKT).toGeometry();
				    				if(geokodning==null){ // Ingen punkt fundet
					    				adressefejl = "Geokodningstjenesten returnerer intet punkt. Adressen kan være ugyldig";
				    				}
				    			}

			    			}
			    			else{ // Geokodningstjenesten returnerer ingen data (ugyldig adresse)
			    				adressefejl = "Geokodningstjenesten returnerer ingen data. Adressen kan være ugyldig";
			    			}

			    		}

			    		// Gem geokodning
			    		if(geokodning!=null){

			    			// The update command gets the whole row, so the point goes into
			    			// SHAPE_WKT before the command runs.
			    			elev.column(SHAPE_WKT).set(geokodning);
			    			elevCon.execute(elevUpdateCmd, elevDs.getContext(), elev);

			    		}

			    		// The branches above make this test exclusive with the previous one: a
			    		// non-null geocoding always has a null error, and a null geocoding always
			    		// has an error. So each non-null student triggers exactly one of the two
			    		// commands.
			    		if(adressefejl!=null){

			    			elev.column(ADRESSEFEJL).set(adressefejl);
			    			elevCon.execute(elevUpdateErrorCmd, elevDs.getContext(), elev);
			    			antalElevKanIkkeGeokode++;

			    		}

			    		// Batch commit. Example: after the 10th, 20th and 30th non-null student,
			    		// pending updates are committed, and the last partial batch waits for the
			    		// commit after the loop.
			    		updateCount++;
			    		if(updateCount%10==0) elevCon.commitTransaction();

		    		}

	     	    }

		        elevCon.commitTransaction();

	        }
			catch(Exception e){
				// A rollback discards only the writes since the last batch commit. Batches already
				// committed stay.
				if(elevCon!=null) elevCon.rollbackTransaction();
				Exception e2 = new Exception("Error executing command geokod-elever in " + "skolegis" + " request-handler): " + e.getMessage(), e);
				// The wrapper copies the original stack trace, so the reported trace points at the
				// failing line and not at this catch block.
				e2.setStackTrace(e.getStackTrace());
				throw e2;
			}
			finally{

				if(elevIter!=null){elevIter.close();elevIter=null;}
				// Pending work is committed again in finally before close, on success and after a
				// failure alike.
				if(elevCon!=null){elevCon.commitTransaction();elevCon.close();elevCon=null;}
				if(geokodCon!=null){geokodCon.close();geokodCon=null;}

			}

	        // The summary is printed only when the loop finishes, because a thrown exception
	        // leaves the method before this point.
	        System.out.println(" ");
	        System.out.println("---------------------------------------------");
	        System.out.println(" Skolegis geokodning af elever");
	        System.out.println("---------------------------------------------");
	        System.out.println(" Antal elever i alt.................: " + antalElever);
	        System.out.println(" Antal elever, som ikke kan geokodes: " + antalElevKanIkkeGeokode);
	        System.out.println("---------------------------------------------");

			return null;

		}

	    /**
		 *
		 * @param komKode Komkode som elevens adresse skal være i
		 * @param elev Eleven som der skal geokodes en adresse for
		 * @return null, hvis elevens adresse er fuldt udfyldt. Ellers en tekst, der beskriver hvilke felter i adressen, som er ugyldige
		 */
		private String validerAdresse(String komKode, Row elev) {

			String husnr = elev.column(HUSNR).toString();

			String fejl = null;
			// Checks run in a fixed order and only the first missing field is reported. Example: a
			// blank house number with an empty komkode gives "Husnr mangler" alone. A house number
			// of only spaces counts as missing.
			if(husnr==null || husnr.trim().equals("")){
	    		fejl = "Husnr mangler";
			}
			else
			if(elev.column(KOMKODE).isNull() || elev.column(KOMKODE).toString().equals("")){
	    		fejl = "Komkode mangler";
			}
			else
			if(elev.column(VEJKODE).isNull() || elev.column(VEJKODE).toString().equals("")){
	    		fejl = "Vejkode mangler";
			}

			return fejl;

		}

		/**
		 * Strips leading zeros in place. Example: "007A" becomes "7A".
		 */
		private void justerHusnr(Row elev) {

			String husnr = elev.column(HUSNR).toString();

			// Fjern foranstillede nuller fra husnummeret
			if(husnr!=null&&!husnr.isEmpty()){
				// The first character that is not '0' marks the cut. A value made only of zeros,
				// such as "000", has no such character and stays unchanged.
				for(int i=0;i<husnr.length();i++){
					if(husnr.charAt(i)!='0'){
						husnr = husnr.substring(i);
						elev.column(HUSNR).set(husnr);
						break;
					}
				}
			}

		}

		/**
		 * Builds "fornavn efternavn, adresse1, postnr, errorMsg" from the student row, one line
		 * per student.
		 */
		private String elevToStr(Row elev, String errorMsg) {

			String s = elev.column(FORNAVN).toString() + " " + elev.column(EFTERNAVN).toString();
			s+=", " + elev.column(ADRESSE).toString() + ", " + elev.column(POSTNR).toString();
			s+=", " + errorMsg;
			return s;

		}

		/**
		 * For each geocoded student with a known school, asks the route command for a route from
		 * home to school, stores the route and its length, and checks it against up to three sets
		 * of unsafe-road geometries. Students without a route get a row carrying the reason in
		 * RUTEFEJL instead. Output rows go to the route datasource, and the student datasource is
		 * only read.
		 */
		private PCollection beregnElevRuter(Row inputRow) throws Exception {

	    	CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);

		    String elevDatasourceName = inputRow.column(ELEVDATASOURCE).toString();
			String elevReadCommand = inputRow.column(ELEVREADCOMMAND).toString();
		    String elvevRuteDatasourceName = inputRow.column(ELEVRUTEDATASOURCE).toString();
			String elevRuteWriteCommand = inputRow.column(ELEVRUTEWRITECOMMAND).toString();
			String elevRuteWriteErrorCommand = inputRow.column(ELEVRUTEWRITEERRORCOMMAND).toString();
			String beregnRuteDatasourceName = inputRow.column(BEREGNRUTEDATASOURCE).toString();
			String beregnRuteCommand = inputRow.column(BEREGNRUTECOMMAND).toString();
			String skolePunkterDatasourceName = inputRow.column(SKOLEPUNKTERDATASOURCE).toString();
			String skoleReadCommand = inputRow.column(SKOLEREADCOMMAND).toString();
			String usikkerskolevejDatasourceName = inputRow.column(USIKKERSKOLEVEJDATASOURCE).toString();
			String usikkerskolevejReadCommand = inputRow.column(USIKKERSKOLEVEJREADCOMMAND).toString();
			// The second and third unsafe-road sets are optional. A missing column leaves the name
			// null, and the matching output column then ends up null.
			String usikkerskolevejDatasourceName2 = inputRow.columnExists(USIKKERSKOLEVEJDATASOURCE2) ? inputRow.column(USIKKERSKOLEVEJDATASOURCE2).toString() : null;
			String usikkerskolevejReadCommand2 = inputRow.columnExists(USIKKERSKOLEVEJREADCOMMAND2) ? inputRow.column(USIKKERSKOLEVEJREADCOMMAND2).toString() : null;
			String usikkerskolevejDatasourceName3 = inputRow.columnExists(USIKKERSKOLEVEJDATASOURCE3) ? inputRow.column(USIKKERSKOLEVEJDATASOURCE3).toString() : null;
			String usikkerskolevejReadCommand3 = inputRow.columnExists(USIKKERSKOLEVEJREADCOMMAND3) ? inputRow.column(USIKKERSKOLEVEJREADCOMMAND3).toString() : null;

		    int antal = inputRow.columnExists(ANTAL) ? Integer.parseInt(inputRow.column(ANTAL).toString()) : MAX_ELEVER;

		    int antalSkole = 50;

			Datasource elevDs = ses.getDatasourceManager().getDatasource(elevDatasourceName);
			Command elevReadCmd = elevDs.getCommand(elevReadCommand);

			Datasource ruteDs = ses.getDatasourceManager().getDatasource(elvevRuteDatasourceName);
			Command elevRuteWriteCmd = ruteDs.getCommand(elevRuteWriteCommand);
			Command elevRuteWriteErrorCmd = ruteDs.getCommand(elevRuteWriteErrorCommand);

			Datasource beregnRuteDs = ses.getDatasourceManager().getDatasource(beregnRuteDatasourceName);
			Command beregnRuteCmd = beregnRuteDs.getCommand(beregnRuteCommand);

			Datasource skoleDs = ses.getDatasourceManager().getDatasource(skolePunkterDatasourceName);
			Command skoleReadCmd = skoleDs.getCommand(skoleReadCommand);

			Datasource usikkerSkolevejDs = ses.getDatasourceManager().getDatasource(usikkerskolevejDatasourceName);
			Command usikkerSkolevejReadCmd = usikkerSkolevejDs.getCommand(usikkerskolevejReadCommand);

			Datasource usikkerSkolevejDs2 = null;
			Command usikkerSkolevejReadCmd2 = null;
			// A second set is used only if its name is non-empty and the manager reports that
			// datasource exists. Otherwise the datasource and command stay null, and no connection
			// or iterator is opened for it.
			if(usikkerskolevejDatasourceName2!=null&&!usikkerskolevejDatasourceName2.equals("")&&ses.getDatasourceManager().datasourceExist(usikkerskolevejDatasourceName2)){
				usikkerSkolevejDs2 = ses.getDatasourceManager().getDatasource(usikkerskolevejDatasourceName2);
				usikkerSkolevejReadCmd2 = usikkerSkolevejDs2.getCommand(usikkerskolevejReadCommand2);
			}

			Datasource usikkerSkolevejDs3 = null;
			Command usikkerSkolevejReadCmd3 = null;
			if(usikkerskolevejDatasourceName3!=null&&!usikkerskolevejDatasourceName3.equals("")&&ses.getDatasourceManager().datasourceExist(usikkerskolevejDatasourceName3)){
				usikkerSkolevejDs3 = ses.getDatasourceManager().getDatasource(usikkerskolevejDatasourceName3);
				usikkerSkolevejReadCmd3 = usikkerSkolevejDs3.getCommand(usikkerskolevejReadCommand3);
			}

			// Layout of the output row that is written once per student. The same layout serves
			// both the route command and the error command.
			RowMetadata elevRuteMeta = new RowMetadata(ELEVRUTE, 0);
			elevRuteMeta.add(new ColumnMetadata(CPRNR, 5));
			elevRuteMeta.add(new ColumnMetadata(RUTE, 9));
			elevRuteMeta.add(new ColumnMetadata(AFSTAND, 2));
			elevRuteMeta.add(new ColumnMetadata(TRAFIKFARLIGVEJ, 5));
			elevRuteMeta.add(new ColumnMetadata(TRAFIKFARLIGVEJ2, 5));
			elevRuteMeta.add(new ColumnMetadata(TRAFIKFARLIGVEJ3, 5));
			elevRuteMeta.add(new ColumnMetadata(RUTEFEJL, 5));
			elevRuteMeta.add(new ColumnMetadata(AFSTAND, 2));

			// Four-column parameter row for the route command: x1/y1 for the home point, x2/y2 for
			// the school point.
			RowMetadata elevRuteInputMeta = new RowMetadata(ELEVRUTE_INPUT, 4);
			elevRuteInputMeta.set(0, new ColumnMetadata(X1, 3));
			elevRuteInputMeta.set(1, new ColumnMetadata(Y1, 3));
			elevRuteInputMeta.set(2, new ColumnMetadata(X2, 3));
			elevRuteInputMeta.set(3, new ColumnMetadata(Y2, 3));

	        Connection elevCon = null;
	        Iterator elevIter = null;

	        Connection skoleCon = null;
	        Iterator skoleIter = null;

	        Connection beregnRuteCon = null;

	        Connection elevRuteCon = null;
	        Iterator elevRuteIter = null;

	        Connection usikkerSkolevejCon = null;
	        Iterator usikkerSkolevejIter = null;

	        Connection usikkerSkolevejCon2 = null;
	        Iterator usikkerSkolevejIter2 = null;

	        Connection usikkerSkolevejCon3 = null;
	        Iterator usikkerSkolevejIter3 = null;

	        int antalElever=0;
			int antalEleverHarIkkeGeo=0;
			int antalEleverHarIkkeSkole=0;
			int antalEleverKanIkkeBeregneRute=0;

	        try{

	        	elevCon = elevDs.getEndpoint().createConnection();
		        elevIter = elevCon.createIterator(elevReadCmd, elevDs.getContext(), inputRow);

		        elevRuteCon = ruteDs.getEndpoint().createConnection();

		        skoleCon = skoleDs.getEndpoint().createConnection();
		        // Wrapping in RowCacheIterator lets the rows be read more than once.
		        // checkUsikkerSkolevej calls reset() on the unsafe-road iterators for every
		        // student, so those iterators are wrapped the same way.
		        skoleIter =  new RowCacheIterator(skoleCon.createIterator(skoleReadCmd, skoleDs.getContext(), inputRow));

		        beregnRuteCon = beregnRuteDs.getEndpoint().createConnection();

		        usikkerSkolevejCon = usikkerSkolevejDs.getEndpoint().createConnection();
		        usikkerSkolevejIter =  new RowCacheIterator(usikkerSkolevejCon.createIterator(usikkerSkolevejReadCmd, usikkerSkolevejDs.getContext(), inputRow));

		        if(usikkerSkolevejDs2!=null){
		        	usikkerSkolevejCon2 = usikkerSkolevejDs2.getEndpoint().createConnection();
		        	usikkerSkolevejIter2 =  new RowCacheIterator(usikkerSkolevejCon2.createIterator(usikkerSkolevejReadCmd2, usikkerSkolevejDs2.getContext(), inputRow));
		        }

		        if(usikkerSkolevejDs3!=null){
		        	usikkerSkolevejCon3 = usikkerSkolevejDs3.getEndpoint().createConnection();
		        	usikkerSkolevejIter3 =  new RowCacheIterator(usikkerSkolevejCon3.createIterator(usikkerSkolevejReadCmd3, usikkerSkolevejDs3.getContext(), inputRow));
		        }

		        // Check data for usikkerskolevejIter
		        while(usikkerSkolevejIter!=null&&usikkerSkolevejIter.hasNext()){
		        	Row r = (Row)usikkerSkolevejIter.next();
		        	if(r!=null){
		        		if(r.column(SHAPE_WKT).isNull()){
		        			System.out.println("Skolegis. '" + "Usikker skolevej" + "' mangler geometri:");
		        			System.out.println(r);
		        		}
		        		else{
		        			if(!r.column(SHAPE_WKT).toGeometry().isValid()){
		        				System.out.println("Skolegis. '" + "Usikker skolevej" + "' har ugyldig geometri:");
		        				System.out.println(r);
		        			}
		        		}
		        	}
		        }

		        // Check data for usikkerskolevejIter2
		        while(usikkerSkolevejIter2!=null&&usikkerSkolevejIter2.hasNext()){
		        	Row r = (Row)usikkerSkolevejIter2.next();
		        	if(r!=null){
		        		if(r.column(SHAPE_WKT).isNull()){
		        			System.out.println("Skolegis. '" + "Usikker skolevej (ekstra tema)" + "' mangler geometri:");
		        			System.out.println(r);
		        		}
		        		else{
		        			if(!r.column(SHAPE_WKT).toGeometry().isValid()){
		        				System.out.println("Skolegis. '" + "Usikker skolevej (ekstra tema)" + "' har ugyldig geometri:");
		        				System.out.println(r);
		        			}
		        		}
		        	}
		        }

		        // Hent skoledatabase og gemt den i en Hashtable skoleHash.
		        Hashtable skoleHash = new Hashtable();
		        // Schools are indexed by trimmed school code. If two rows share a code,
		        // Hashtable.put keeps the later one.
		        while(skoleIter.hasNext()){
		        	Row skole = (Row)skoleIter.next();
		           	String skoleKode = skole.column(SKOLEKODE).toString();
		           	skoleHash.put(skoleKode.trim(), skole);
		        }

		        // The school source is done once the table is built, so it is closed early. The
		        // variables are set to null so the finally block does not close them a second
		        // time.
		        skoleIter.close();
		        skoleCon.close();
		        skoleIter=null;
		        skoleCon=null;

		        // Beregn ruter for eleverne og check om de er farlige
		        int updateCount=0;
		        while(elevIter.hasNext() && antal>0){

		        	antalElever++;
		        	antal--;

		        	checkAbort(ses);

		        	Row elev = (Row)elevIter.next();
		    		if(elev!=null){

		    			String ruteFejl=null; // Hvis tom er der beregnet en gyldig rute
		    			Geometry ruteGeo=null;

		    			// A fresh output row for each student, keyed by cprnr. Route fields are
		    			// filled only on success.
		    			Row elevRute = new Row(elevRuteMeta);
		    			elevRute.column(CPRNR).set(elev.column(CPRNR).toString());

		    			// Failure reasons are checked in order: no home geometry, no school code,
		    			// unknown school, school without geometry, then route failure. The first
		    			// reason that applies becomes RUTEFEJL.
		    			if(elev.column(SHAPE_WKT).isNull() || elev.column(SHAPE_WKT).toGeometry()==null){
		    				ruteFejl = "Elevens bopæl er ikke geokodet";
		    				antalEleverHarIkkeGeo++;
		    			}
		    			else{

		    				boolean haveFoundRute = false;
			    			String elevSkoleKode = elev.column(SKOLEKODE).toString();
			    			// Both an empty code and an unknown code below increase
			    			// antalEleverHarIkkeSkole.
			    			if(elevSkoleKode==null || elevSkoleKode.isEmpty()){
			    				ruteFejl = "Eleven har ingen skole";
			    				antalEleverHarIkkeSkole++;
			    			}
			    			else {

			    				Geometry elevGeo = elev.column(SHAPE_WKT).toGeometry();
				    			// Only the first coordinate is used, so for a point geometry that
				    			// is the point itself.
				    			Coordinate[] elevCoordinate = elevGeo.getCoordinates();
				    			double elev_x = elevCoordinate[0].x;
				    			double elev_y = elevCoordinate[0].y;

				    			Row skole = elevSkoleKode!=null ? (Row)skoleHash.get(elevSkoleKode.trim()) : null;
				    			boolean elevHarSkole = skole!=null;
				    			if(!elevHarSkole){
				    				ruteFejl = "Skolen er ikke en distriktsskole";
				    				antalEleverHarIkkeSkole++;
				    			}
				    			else{
				    				if(!skole.column(SHAPE_WKT).isNull()){
				    					Geometry skoleGeo = skole.column(SHAPE_WKT).toGeometry();
							    		Coordinate[] skoleCoordinate = skoleGeo.getCoordinates();
							    		double skole_x = skoleCoordinate[0].x;
							    		double skole_y = skoleCoordinate[0].y;

								        Row input = new Row(elevRuteInputMeta);
								        // Coordinates are truncated toward zero by intValue, not
								        // rounded. Example: 552345.87 becomes 552345.
								        input.column(X1).set(new Double(elev_x).intValue());
								        input.column(Y1).set(new Double(elev_y).intValue());
								        input.column(X2).set(new Double(skole_x).intValue());
								        input.column(Y2).set(new Double(skole_y).intValue());

								        Row rute=null;

								        //Beregn elevens rute til skolen
							        	SpatialIterator ruteIter=null;
							    		try{
							    			// Only the first row of the route result is used. A
							    			// thrown error keeps its message as the reason and
							    			// counts as a route failure.
							    			ruteIter = (SpatialIterator)beregnRuteCon.createIterator(beregnRuteCmd, beregnRuteDs.getContext(), input);
							    			rute = (Row)ruteIter.next();
							    		}
							    		catch(Exception e){
							    			ruteFejl = e.getMessage();
							    			antalEleverKanIkkeBeregneRute++;
							    		}
							    		finally{
							    			// The route iterator is closed even when creating it
							    			// or reading from it failed.
							    			if(ruteIter!=null) ruteIter.close();
							    		}

							    		// A route counts as found only if a row came back and its
							    		// SHAPE_WKT yields a geometry.
							    		if(rute==null||rute.column(SHAPE_WKT).isNull()||rute.column(SHAPE_WKT).toGeometry()==null){
							    			haveFoundRute = false;
							    		}
							    		else{
							    			haveFoundRute = true;
							    		}

							    		if(!haveFoundRute){
							    			// An exception message recorded above takes priority
							    			// over this generic text.
							    			if(ruteFejl==null) ruteFejl = "Ruten kunne ikke beregnes";
							    		}
							    		else{

							    			ruteGeo = rute.column(SHAPE_WKT).toGeometry();
								    		double afstand = rute.column(AFSTAND).toDouble();

								    		elevRute.column(RUTE).set(ruteGeo);
								    		elevRute.column(AFSTAND).set(afstand);

								    		// Check om ruten er farlig
								    		checkUsikkerSkolevej(TRAFIKFARLIGVEJ, usikkerSkolevejIter, ruteGeo, elevRute);
								    		checkUsikkerSkolevej(TRAFIKFARLIGVEJ2, usikkerSkolevejIter2, ruteGeo, elevRute);
								    		checkUsikkerSkolevej(TRAFIKFARLIGVEJ3, usikkerSkolevejIter3, ruteGeo, elevRute);

							    		}

				    				}
				    				else{
				    					ruteFejl = "Skolen er ikke geokodet";
				    					antalEleverKanIkkeBeregneRute++;
				    				}
				    			}
			    			}

		    			}

		    			// A non-null route geometry is the test for success. Any other outcome
		    			// takes the error command with RUTEFEJL set.
		    			if(ruteGeo!=null){
		    				elevRuteCon.execute(elevRuteWriteCmd, ruteDs.getContext(), elevRute);
		    			}
		    			else{
		    				elevRute.column(RUTEFEJL).set(ruteFejl);
		    				elevRuteCon.execute(elevRuteWriteErrorCmd, ruteDs.getContext(), elevRute);
		    			}

			    		updateCount++;
			    		// The route writes are committed in batches of ten, as in geokodElever,
			    		// with a final commit after the loop.
			    		if(updateCount%10==0) elevRuteCon.commitTransaction();


	    		}

	     	    }

		        elevRuteCon.commitTransaction();

	        	// The total not routed is the sum of the three failure counters printed below it.
	        	int antalIkkeBeregnedeRuter = antalEleverHarIkkeGeo + antalEleverHarIkkeSkole + antalEleverKanIkkeBeregneRute;

		        System.out.println("");
		        System.out.println("-------------------------------------------------------------------------------");
		        System.out.println(" Skolegis ruteberegning og check af farlige ruter");
		        System.out.println("-------------------------------------------------------------------------------");
		        System.out.println(" Antal elever ialt.....................................................: " + antalElever);
		        System.out.println(" Antal elever, hvor der ikke er beregnet rute i alt....................: " + antalIkkeBeregnedeRuter);
		        System.out.println("-------------------------------------------------------------------------------");
		        System.out.println(" Antal elever, der ikke har geokodning.................................: " + antalEleverHarIkkeGeo);
		        System.out.println(" Antal elever, der ikke har skole......................................: " + antalEleverHarIkkeSkole);
		        System.out.println(" Antal elever med geokodning og skole, men hvor ruten ikke kan beregnes: " + antalEleverKanIkkeBeregneRute);
				System.out.println("-------------------------------------------------------------------------------");

	        }
			catch(Exception e){
				// This catch block has no rollback. Writes that were not yet committed are left to
				// whatever elevRuteCon.close() does with them.
				Exception e2 = new Exception("Error executing command beregn-elevruter in " + "skolegis" + " request handler): " + e.getMessage(), e);
				e2.setStackTrace(e.getStackTrace());
				throw e2;
			}
			finally{

				// Each resource is closed if it was opened. Those closed during the run were set
				// to null, so they are skipped here.
				if(elevIter!=null){elevIter.close();elevIter=null;}
				if(elevCon!=null){elevCon.close();elevCon=null;}
				if(skoleCon!=null){skoleCon.close();skoleCon=null;}
				if(skoleIter!=null){skoleIter.close();skoleIter=null;}
				if(beregnRuteCon!=null){beregnRuteCon.close();beregnRuteCon=null;}


				if(elevRuteCon!=null){elevRuteCon.close();elevRuteCon=null;}
				if(elevRuteIter!=null){elevRuteIter.close();elevRuteIter=null;}

				if(usikkerSkolevejCon!=null){usikkerSkolevejCon.close();usikkerSkolevejCon=null;}
				if(usikkerSkolevejIter!=null){usikkerSkolevejIter.close();usikkerSkolevejIter=null;}

				if(usikkerSkolevejCon2!=null){usikkerSkolevejCon2.close();usikkerSkolevejCon2=null;}
				if(usikkerSkolevejIter2!=null){usikkerSkolevejIter2.close();usikkerSkolevejIter2=null;}

				if(usikkerSkolevejCon3!=null){usikkerSkolevejCon3.close();usikkerSkolevejCon3=null;}
				if(usikkerSkolevejIter3!=null){usikkerSkolevejIter3.close();usikkerSkolevejIter3=null;}

			}

			return null;

		}

		/**
		 * Writes "ja" to outputColumn if any unsafe-road geometry intersects the route, "nej" if
		 * none does, and null if no iterator was given. Rows without geometry are skipped.
		 */
		private void checkUsikkerSkolevej(String outputColumn, Iterator usikkerSkolevejIter, Geometry ruteGeo, Row elevRute) throws Exception {

			String isTrafikFarligvej = null;
			if(usikkerSkolevejIter!=null){

				isTrafikFarligvej = NEJ;

				// The iterator is shared across all students and was used up by the previous call,
				// so it must be rewound before each scan.
				usikkerSkolevejIter.reset();
				while(usikkerSkolevejIter.hasNext()){

					Row vej = (Row)usikkerSkolevejIter.next();
					Geometry farligSkolevejGeo = vej.column(SHAPE_WKT).toGeometry();

					if(farligSkolevejGeo!=null){
						// The scan stops at the first intersecting geometry, since one hit is
						// enough for "ja".
						if(farligSkolevejGeo!=null&&farligSkolevejGeo.intersects(ruteGeo)){
							isTrafikFarligvej = JA;
							break;
						}
					}

				}

			}

    		elevRute.column(outputColumn).set(isTrafikFarligvej);


		}

		/**
		 * Sets two yes/no flags on each student row and writes it with the first update command.
		 * er_distriktsskole is "ja" when the school code has a district. bopael_i_skoledist is
		 * "ja" when that district's geometry contains the student's address point.
		 */
		private PCollection beregnElevTransport(Row inputRow) throws Exception {

	    	CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);

		    int antalOrg = inputRow.columnExists(ANTAL) ? Integer.parseInt(inputRow.column(ANTAL).toString()) : MAX_ELEVER;
		    int antal = antalOrg;
		    String komKode = inputRow.column(KOMKODE).toString();

		    // These literals match the ELEVREADDATASOURCE, ELEVREADCOMMAND and related constants
		    // above.
		    String elevReadDatasourceName = inputRow.column("elevreaddatasource").toString();
			String elevReadCommand = inputRow.column("elevreadcommand").toString();
			Datasource elevReadDs = ses.getDatasourceManager().getDatasource(elevReadDatasourceName);
			Command elevReadCmd = elevReadDs.getCommand(elevReadCommand);

			String elevUpdateDatasourceName = inputRow.column("elevupdatedatasource").toString();
			String elevUpdate1Command = inputRow.column("elevupdate1command").toString();
			String elevUpdate2Command = inputRow.column("elevupdate2command").toString();
			Datasource elevUpdateDs = ses.getDatasourceManager().getDatasource(elevUpdateDatasourceName);
			Command elevUpdate1Cmd = elevUpdateDs.getCommand(elevUpdate1Command);
			Command elevUpdate2Cmd = elevUpdateDs.getCommand(elevUpdate2Command);

			String distriktDatasourceName = inputRow.column("distriktdatasource").toString();
			String distriktReadCommand = inputRow.column("distriktreadcommand").toString();
			Datasource distriktDs = ses.getDatasourceManager().getDatasource(distriktDatasourceName);
			Command distriktReadCmd = distriktDs.getCommand(distriktReadCommand);

	        Connection elevReadCon = null;
	        Connection elevUpdateCon = null;
	        Connection distriktCon = null;

	        Iterator elevIter = null;
	        Iterator distriktIter = null;

	        int antalElever=0;

	        try{

	        	elevReadCon = elevReadDs.getEndpoint().createConnection();

	        	elevUpdateCon = elevUpdateDs.getEndpoint().createConnection();

	        	distriktCon = distriktDs.getEndpoint().createConnection();
		        // Districts are loaded once into a table keyed by trimmed school code. As with
		        // schools, a repeated code keeps the last row.
		        distriktIter = distriktCon.createIterator(distriktReadCmd, distriktDs.getContext(), inputRow);
		        Hashtable distriktHash = new Hashtable();
		        while(distriktIter.hasNext()){
		        	Row d = (Row)distriktIter.next();
		        	Geometry distriktGeo = d.column(SHAPE_WKT).toGeometry();
		        	distriktHash.put(d.column(SKOLEKODE).toString().trim(), d);
		        }

		        distriktIter.close();
		        distriktIter=null;
		        distriktCon.close();
		        distriktCon=null;

		        int updateCount=0;
		        elevIter = elevReadCon.createIterator(elevReadCmd, elevReadDs.getContext(), inputRow);
		        // Same cap and abort handling as the other loops. Here each student row is passed
		        // to the update command unchanged apart from the two flags.
		        while(elevIter.hasNext() && antal>0){

		        	antalElever++;
		        	antal--;

		        	checkAbort(ses);

		        	Row elev = (Row)elevIter.next();

		        	// Both flags start at "nej", so a school without a district, or a missing
		        	// geometry, leaves "nej".
		        	String er_distriktsskole = NEJ;
		        	String bopael_i_skoledist = NEJ;

		        	String elevSkolekode = elev.column(SKOLEKODE).toString();
		        	// Codes are trimmed before lookup to match the trimmed table keys. Example: "
		        	// 101 " finds the district stored under "101".
		        	if(elevSkolekode!=null){

		        		elevSkolekode = elevSkolekode.trim();
		        		Geometry elevGeometry = elev.column(ADR_PUNKT).toGeometry();

		        		Row distrikt = (Row)distriktHash.get(elevSkolekode);
		        		if(distrikt!=null){
		        			er_distriktsskole = JA;
		        			Geometry distriktGeo = distrikt.column(SHAPE_WKT).toGeometry();
		        			// JTS contains needs the point in the district's interior. A point
		        			// lying exactly on the district boundary gives "nej".
		        			if(elevGeometry!=null&&distriktGeo!=null&&distriktGeo.contains(elevGeometry)){
		        				bopael_i_skoledist = JA;
		        			}
		        		}
		        		// The flags are set only when the row has a school code. Otherwise the
		        		// row's existing values are written back unchanged.
		        		elev.column(ER_DISTRIKTSSKOLE).set(er_distriktsskole);
		        		elev.column(BOPAEL_I_SKOLEDIST).set(bopael_i_skoledist);

		        	}

		        	// Every student read is sent to the update command, with or without a school
		        	// code.
		        	elevUpdateCon.execute(elevUpdate1Cmd, elevUpdateDs.getContext(), elev);

		    		updateCount++;
		    		if(updateCount%10==0) elevUpdateCon.commitTransaction();

		        }

	        }
			catch(Exception e){
				Exception e2 = new Exception("Error executing command beregn-transport in " + "skolegis" + " request-handler): " + e.getMessage(), e);
				e2.setStackTrace(e.getStackTrace());
				throw e2;
			}
			finally{

				if(elevIter!=null){elevIter.close();elevIter=null;}
				if(elevReadCon!=null){elevReadCon.close();elevReadCon=null;}
				// The final partial batch is committed here in finally, since there is no commit
				// after the loop.
				if(elevUpdateCon!=null){elevUpdateCon.commitTransaction();elevUpdateCon.close();elevUpdateCon=null;}

				if(distriktIter!=null){distriktIter.close();distriktIter=null;}
				if(distriktCon!=null){distriktCon.close();distriktCon=null;}

			}

	        System.out.println(" ");
	        System.out.println("---------------------------------------------");
	        System.out.println(" Skolegis beregning af transport");
	        System.out.println("---------------------------------------------");
	        System.out.println(" Antal elever i alt.................: " + antalElever);
	        System.out.println("---------------------------------------------");

			return null;

		}

		/**
		 * Writes a semicolon-separated copy of a student file. Names are drawn at random from a
		 * built-in list, the class level and class type are random, the house number is shifted by
		 * a small even amount, and cprnr becomes a running five-digit number. A row is kept only
		 * if all required fields are filled, its house number is numeric, and the geocoding check
		 * passes. The method returns a Column describing the output file and the number of rows
		 * written.
		 */
		private PCollection anonymiserElevfil(Row inputRow) throws Exception {

	    	CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(inputRow);

		    String inputFil = inputRow.column("inputfil").toString();
		    String outputFil = inputRow.column("outputfil").toString();
			// Caps the number of rows written, not the number of rows read.
			int antal = inputRow.columnExists(ANTAL) ? Integer.parseInt(inputRow.column(ANTAL).toString()) : 99999;

			String[] navne = {
				"Jimi","Hendrix",
				"Igor","Stravinsky",
				"Bob","Dylan",
				"Hans Christian","Lundby",
				"Per","Nørgaard",
				"Johan","Olsen",
				"Peter","Belli",
				"Isam","Bachiri",
				"Ravi","Shankar",
				"Paul","McCartney",
				"Taylor","Swift",
				"Dolly","Parton",
				"Pia","Raug",
				"Tina","Dickow",
				"Sanne","Salomonsen",
				"Marie","Key",
				"Samantha","Fox",
				"Leonard","Cohen",
				"Lina","Rafn",
				"Kim","Larsen",
				"Michael","Falch",
				"Richard","Straus",
				"Linda","Ronstadt",
				"Emmylous","Harris",
				"Kate","Perry",
				"Donny","Osmond",
				"Michael","Jackson",
				"Steve","Taylor",
				"Keith","Richard",
				"Mick","Jagger",
				"Niels","Skousen",
				"Wolfgang Amadeus","Mozart",
				"Marilyn","Mazur",
				"David","Bowie",
				"Michala","Petri",
				"Oscar","Peterson",
				"Birthe","Kjær",
				"Jean","Sibelius",
				"Pjotr Iljitj","Tjajkovskij",
				"Lindsey","Stirling",
				"Edvard","Grieg",
				"Joni","Mitchell",
				"Carsten Valentin","Jørgensen",
				"Liva","Weel",
				"Mark","Knopfler",
				"Miriam","Makeba",
				"Lang","Lang",
				"Kojiro","Umezaki",
				"Jack","White",
				"Johnny","Madsen",
				"Franz","Beckerlee",
				"Ben","Webster",
				"Buddy","Rich"
			};

			// The list holds first/last pairs, so pair index p has its first name at 2p and its
			// last name at 2p+1. Example: 4 entries give (4-1)/2 = 1, so p is 0 or 1.
			int antalNavne = ((navne.length-1)/2);

			// The input file is read through a datasource expression, evaluated with the input row
			// wrapped in a RowAdapter.
			DatasourceExpression dsExpr = new DatasourceExpression("select * from file(inputfil)");
			Iterator iter = (Iterator)dsExpr.evaluate(new RowAdapter(inputRow));
			Connection geokodCon = null;
			FileWriter writer = null;
			try{

			// Unlike the other jobs, this one uses fixed datasource and command names instead of
			// names from the input row.
			Datasource geokodDs = ses.getDatasourceManager().getDatasource("skolegis_geokod");
			Command geokodCmd = geokodDs.getCommand("read");
			geokodCon = geokodDs.getEndpoint().createConnection();

			// Parameter row for the geocoding lookup, refilled for every kept student.
			RowMetadata geokodRM = new RowMetadata(0);
			geokodRM.add(new ColumnMetadata("komkode", 5));
			geokodRM.add(new ColumnMetadata("vejkode", 5));
			geokodRM.add(new ColumnMetadata("husnr", 5));

			File file = new File(outputFil);
			// Opening with append set to false replaces any existing output file.
			writer = new FileWriter(file, false);
			writer.write("cprnr;fornavn;efternavn;adresse1;postnr;komkode;skoledistrikt;klassetrin;skolenavn;husnr;vejkode;bynavn;klassetype;skolekode;klassespor;kommentar\r\n");
			// Counts rows written. It sets the loop cap and becomes each row's new cprnr.
			int cprnr=0;

			while(iter.hasNext() && cprnr<antal){

				Row r = (Row)iter.next();
				String komkode = r.column("komkode").toString();
				String skoledistrikt = r.column("skoledistrikt").toString();
				String skolenavn = r.column("skolenavn").toString();
				String husnr = r.column("husnr").toString();
				String vejkode = r.column("vejkode").toString();
				String skolekode = r.column("skolekode").toString();
				String klassetrin = r.column("klassetrin").toString();
				String klassetype = r.column("klassetype").toString();
				String adresse1 = r.column("adresse1").toString();
				String klassespor = r.columnExists("klassespor") ? r.column("klassespor").toString() : null;
				String kommentar  = r.columnExists("kommentar") ? r.column("kommentar").toString() : null;

				String fornavn = null;
				String efternavn = null;

				Random random = new Random();

				// A row with any of these seven fields null or empty is dropped without output.
				if(komkode!=null&&!komkode.equals("")&&skoledistrikt!=null&&!skoledistrikt.equals("")&&skolenavn!=null&&!skolenavn.equals("")&&
				   husnr!=null&&!husnr.equals("")&&vejkode!=null&&!vejkode.equals("")&&skolekode!=null&&!skolekode.equals("")&&klassetrin!=null&&!klassetrin.equals("")){

					// The draw gives 1..11 and is clamped to 10. Example: 0.97 gives 10.7, which
					// rounds to 11 and becomes 10.
					long k = Math.round(random.nextDouble()*10+1);
					if(k>10) k=10;
					klassetrin = "" + k;

					// Both parts come from independent draws, so first and last names from
					// different pairs get mixed. Example: 0.4 with antalNavne 1 rounds to 0, which
					// picks entry 0.
					long rand = Math.round(random.nextDouble()*antalNavne);
					fornavn = navne[(int)rand*2];

					rand = Math.round(random.nextDouble()*antalNavne);
					efternavn = navne[(int)rand*2+1];

					// About 5% of rows get class type "50", the rest "40".
					klassetype = random.nextDouble()>0.95 ? "50" : "40";

					try{

						int nr = Integer.parseInt(husnr);
						long offset=0;
						int i=0;

			    		// The offset is an even number from -10 to 10. Zero is redrawn up to ten
			    		// times. Example: 0.3 gives round(3)*2-10 = -4.
			    		while(offset==0&&i<10){offset = Math.round(random.nextDouble()*10)*2-10; i++;}

						// The offset is flipped when it would make the number zero or negative.
						// Example: nr 2 with offset -4 gives -2, so nr becomes 2+4 = 6.
						if(nr+offset>0){
							nr = (int)(nr + offset);
						}
						else{
							nr = (int)(nr - offset);
						}

						String newHusnr = "" + nr;
						// The new number replaces the old number's text inside the address string
						// as well.
						adresse1 = StringUtil.replaceAllIgnoreCase(adresse1, husnr, newHusnr);
						husnr = newHusnr;

					}
					catch(NumberFormatException nfe){
						// A non-numeric house number such as "12A" makes parseInt throw, so the
						// row is skipped without output.
						continue;
					}

					Row parm = geokodRM.createRow();
					parm.column("komkode").set(komkode);
					parm.column("vejkode").set(vejkode);
					parm.column("husnr").set(husnr);

			    	// A row is kept if the geocoder returns any row for the new address. Otherwise
			    	// it still has about a 5% chance of being kept.
			    	RowList rl = (RowList)geokodCon.execute(geokodCmd, geokodDs.getContext(), parm);
			    	if((rl!=null&&rl.size()>0)||random.nextDouble()>0.95){

						cprnr++;
				    	// Left-pads to five digits. Example: 42 becomes "00042".
				    	String cprString = "" + (cprnr);
				    	while(cprString.length()<5) cprString = "0" + cprString;
						writer.write(cprString + ";");
						writer.write(fornavn+ ";");
						writer.write(efternavn+ ";");
						writer.write(adresse1+ ";");
						// Columns 4 and 11 are copied by position into the postnr and bynavn slots
						// of the header.
						writer.write(r.column(4).toString()+ ";");
						writer.write(komkode+ ";");
						writer.write(skoledistrikt+ ";");
						writer.write(klassetrin+ ";");
						writer.write(skolenavn+ ";");
						writer.write(husnr+ ";");
						writer.write(vejkode+ ";");
						writer.write(r.column(11).toString()+ ";");
						writer.write(klassetype+ ";");
						writer.write(skolekode+ ";");
						writer.write((klassespor!=null ? klassespor : "")+ ";");
						writer.write((kommentar!=null ? kommentar : "")+ "\r\n");

			    	}

				}

			}

			writer.flush();
			writer.close();

			// The summary names the output file and the number of rows actually written.
			return new Column("Outputfil: " + outputFil + ", antal elever: " + cprnr);
			}
			finally{
				if(writer!=null) writer.close();
				if(geokodCon!=null) geokodCon.close();
				if(iter!=null) iter.close();
			}

		}

		/**
		 * Called once per student in every loop, so a user's cancellation takes effect between
		 * rows. A null session skips the check.
		 */
		private void checkAbort(CBInfoServerSession ses) throws Exception{

			if(ses!=null) ses.checkUserAbort("Datasource operation cancelled by user");

	    }

}
