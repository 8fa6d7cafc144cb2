package com.vellatra.cbinfo.util.CBCalc;

import com.vellatra.cbinfo.util.XMLTools2;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Document;

public class CBCalcClient
{
  // VejNavn matching kategorier:
  public static int VejKategoriMatchNone     = 0;
  /**
   * The flags are powers of two so they can be OR-ed, and the OR-ed value is the index into
   * VejMatchToString. For example, 1|4 = 5 names "Exact & Phonetic", and VejKategoriMatchAll = 7
   * names the last entry.
   */
  public static int VejKategoriMatchExact    = 1; 
  public static int VejKategoriMatchAlias    = 2;
  public static int VejKategoriMatchPhonetic = 4;
  public static int VejKategoriMatchAll      = VejKategoriMatchExact | VejKategoriMatchAlias | VejKategoriMatchPhonetic;
	
  /**
   * Entry n names the flags set in n, so the table needs one entry for each of the 8 combinations,
   * in bit order.
   */
  public static String[] VejMatchToString = { "None",
                                              "Exact",
	                                            "Alias",
																							"Exact & Alias",
																							"Phonetic",
																							"Exact & Phonetic",
																							"Alias & Phonetic",
																							"Exact, Alias & Phonetic" };  

  // HusNr matching kategorier:
  public static int HusNrKategoriMatchNone     = 0;
  /**
   * Same bit values and table layout as the street-name categories.
   */
  public static int HusNrKategoriMatchExact    = 1; 
  public static int HusNrKategoriMatchAlias    = 2;
  public static int HusNrKategoriMatchPhonetic = 4;
  public static int HusNrKategoriMatchAll      = HusNrKategoriMatchExact | HusNrKategoriMatchAlias | HusNrKategoriMatchPhonetic;
  	
  public static String[] HusNrMatchToString = { "None",
                                                "Exact",
	                                              "Alias",
																							  "Exact & Alias",
																								"Phonetic",
																								"Exact & Phonetic",
																								"Alias & Phonetic",
																								"Exact, Alias & Phonetic" };  
		

  /**
   * A reply counts as complete once the received text contains this closing tag.
   */
  private static final String END_OF_MESSAGE_STRING = "</calcresult>";  

  /**
   * Created only in connect(), so close() and sendAndReceive() require connect() to have run
   * first.
   */
  private NonBlockingSocketClient nbsc = null;
  private String hostName              = null;
  private int port                     = -1;

  /**
   * Also created in connect(). getNextMessageId() and the id check in sendAndReceiveDocument need
   * it to exist.
   */
  private MessageIdSequencer messageId      = null;

  /** Konstruerer CbCalc klient */
  public CBCalcClient(String hostName, int port)
  {
    this.hostName              = hostName;
    this.port                  = port;
  }

  /**
   * Opret forbindelse til CB WebCalc.
   * @return true hvis det lykkes.
   * @throws IOException hvis ikke det lykkes at klargøre forbindelsen.
   */
  public boolean connect() throws IOException
  {
    // A random positive number follows the canonical host name, so clients on the same host are
    // unlikely to share a prefix. For example, prefix "myhost.4711" gives the ids "myhost.4711.1",
    // "myhost.4711.2" and so on. Each connect starts a new sequence.
    Random rnd = new Random();
    long  l = rnd.nextLong();
    if (l < 0) {
      l = -l;    
    }

    messageId            = new MessageIdSequencer( InetAddress.getLocalHost().getCanonicalHostName() + "." + l );

    nbsc = new NonBlockingSocketClient(hostName, port);
    return nbsc.connect();
  } 


  /**
   * Luk forbindelsen til CB WebCalc 
   * @throws IOException hvis det ikke er muligt at lukke forbindelsen.
   */
  public void close() throws IOException
  {
    nbsc.close();
  }

  /**
   * Returnerer svar på XML request som er sendt til CB WebCalc
   * @param xmlRequest XML request der skal udføres hos CB WebCalc.
   * @return svar på XML request som string. Er xml korrekt opbygget, kan resultatet konverteres med <b>XMLTools2.createDomDocument()</b> metoden.
   * @throws Exception Hvis ikke kommunikation med CB WebCalc lykkes.
   */
  public String sendAndReceive(String xmlRequest) throws Exception
  {
    // Forbered bufferen der skal samle alle dele af svaret:
    StringBuffer answer = new StringBuffer();

    // Send forespørgslen:
    if (nbsc.send(xmlRequest) == false) {
      throw new Exception("Cannot send message:\n" + xmlRequest);
    }

    // Svar kan komme i en eller flere dele. Det kaldende
    // program er ligeglad med deling af pakker og vi samler
    // derfor alle delene, indtil slutmærket er modtaget.

       boolean done = false;

    // A reply may arrive in several chunks, which are appended until the collected answer contains
    // the end tag. A null chunk aborts the read and puts the partial answer in the exception message.
    do {
      String chunk = nbsc.read();
      if (chunk == null) {
        throw new Exception("No packet received. Request:\n" + xmlRequest + "Received so far:\n" + answer);
      }
      answer.append(chunk);

      if (answer.indexOf(END_OF_MESSAGE_STRING) != -1) {
        done = true;
      }

    } while (done == false);

    return answer.toString();
  }

  /**
   * Returnerer svar på XML request som er sendt til CB WebCalc.<br>
   * Resultatet er behandlet med org.w3c.dom.Document klasser.
   * @param xmlRequest XML request der skal udføres hos CB WebCalc.
   * @return svar på xml request som org.w3c.dom.Document.
   * @throws Exception Hvis ikke kommunikation med CB WebCalc lykkes, eller hvis svarets messageId ikke passer.
   */
  public Document sendAndReceiveDocument(String xmlRequest) throws Exception
  {
    String answer = sendAndReceive(xmlRequest);
    if (answer == null) {
      throw new Exception("No answer received from request:\n" + xmlRequest);
    }

    // Opret dokument:
    Document d = XMLTools2.createDomDocument(answer);

    // Kontroller at det korrekte messageId er i svaret:
    String msgId = XMLTools2.getNodeValue(d, "/calcresult/message/attribute::id");
    // The reply must carry the id most recently drawn from getNextMessageId. Drawing another id
    // between building a request and sending it makes this check fail. Case is ignored in the
    // comparison.
    if (!msgId.equalsIgnoreCase(messageId.lastId)) {
      throw new Exception("Expected messageId: '" + messageId.lastId + "' differs from received: '" + msgId + "'\nRequest=\n" + xmlRequest + "Answer=\n" + answer);
    }
    return d;
  }

  /**
   * Returnerer et nyt id til brug i XML requests sendt til CB WebCalc.
   * @return et nyt id til brug i XML requests sendt til CB WebCalc.
   */
  public String getNextMessageId()
  {
    // Each call advances the sequence, and the new id becomes the one sendAndReceiveDocument
    // expects in the reply.
    return messageId.getNextId();
  }


  /**
   * Valider adresse ud fra vejnavn, husnummer og postnummer.
   * @param db CB WebCalc databasenavn
   * @param vejNavn vejnavn
   * @param husNr husnummer
   * @param postNr postnummer
   * @throws Exception hvis adressen ikke kan valideres eller ved kommunikationsfejl med CB WebCalc.
   * @return resultatet af adressevalideringen
   */
  public AddrValidateResult validerAddr(String db, 
                                        String vejNavn,
														            String husNr,
														            int postNr) throws Exception 
  {
    AddrValidateResult res = new AddrValidateResult();

    // Opbyg XML forespørgselen:
    String req;
    // All street-name and house-number categories are requested (7 each). postNr is sent as its
    // decimal text.
    req = AddrValidateXMLBuilder.getAddrValiderXMLRequest(db,
	                                                  getNextMessageId(),
	                                                  VejKategoriMatchAll,
                                            	    HusNrKategoriMatchAll,
                                                  vejNavn,
		   																						  husNr,
		   																						  ""+postNr);

    Document d = sendAndReceiveDocument(req);
   
    // Parse af dokumentet:
    res.parse(d);
 
    // A result is returned only when calcstatus error and validateresult code are both 0. Either
    // non-zero value becomes an exception.
    if (res.errorCode != 0) {
      throw new Exception("Cannot validate address !, calcstatus@error=" + res.errorCode + " errortext='" + res.errorText +"'");
    }
    if (res.validateresultCode != 0) {
      throw new Exception("Cannot validate address !, validateresultCode=" + res.validateresultCode + " validateresultText='" + res.validateresultText +"'");
    }    
	
    return res;
  }

  /**
   * Valider X Y koordinat.
   * @param db CB WebCalc databasenavn
   * @param X X-koordinat
   * @param Y Y-koordinat
   * @throws Exception hvis koordinaten ikke kan valideres eller ved kommunikationsfejl med CB WebCalc.
   * @return resultatet af XY-valideringen
   */
  public XYValidateResult validerXY(String db, Float X, Float Y) throws Exception
  {
    // The request uses a fixed search radius of 100. As for addresses, a result is returned only
    // when both status codes are 0.
    XYValidateResult res = new XYValidateResult();

    // Opbyg XML forespørgselen:
    String req = XYValidateXMLBuilder.getXYValidateXMLRequest(db,
                                                              getNextMessageId(),
	                                                          X,
                                            	              Y,
                                                              (float)100); // Input search radius
    // Send og vent på svar:
    Document d = sendAndReceiveDocument(req);

    // Parse af dokumentet:
	
    res.parse(d);

    if (res.errorCode != 0) {
      throw new Exception("Cannot validate xy !, calcstatus@error=" + res.errorCode + " errortext='" + res.errorText +"'");
    }
	
    if (res.validateresultCode != 0) {
      throw new Exception("Cannot validate xy !, validateresultCode=" + res.validateresultCode + " validateresultText='" + res.validateresultText +"'");
    }
  return res;
  }

  /**
   * Beregn rute i fra-til format.
   * @param db CB WebCalc databasenavn
   * @param fraNode kilde node
   * @param toNodes slut noder
   * @throws Exception ved beregningsfejl eller kommunikationsfejl med CB WebCalc.
   * @return Rute fra-til formateret
   */  
  public CalcDistTimeResults calcDistTime(String db, String profil, CalcNode fraNode, ArrayList toNodes) throws Exception {
    // Opbyg XML forespørgselen:
    String req;
	
    req = CalcDistXMLBuilder.getCalcDistXMLRequest(db,
                                                   profil,
	           					  												   getNextMessageId(),
                                                   fraNode,
                                                   toNodes);
    // Send og vent på svar:
    Document d = sendAndReceiveDocument(req);

    // Parse af dokumentet:
    CalcDistTimeResults drs = new CalcDistTimeResults("");
    drs.parse(d);

    if (drs.errorCode != 0) {
      throw new Exception("Calculation Error, errorCode=" + drs.errorCode + " ErrorText='" + drs.errorText +"'");
    }
    return drs;
  }



  /**
   * Beregn rute i fra-til format.
   * @param db CB WebCalc databasenavn
   * @param fraNode kilde node
   * @param toNodes slut noder
   * @param disttime Hvis true udregnes distance og tid
   * @param route Hvis true returneres ruten
   * @param routewkt Hvis true returneres ruten som WKT (Well Known Text)
   * @param srid srid skal sættes hvis routewkt = 1
   * @param routeDescription Hvis true returneres rutebeskrivelsen
   * @throws Exception ved beregningsfejl eller kommunikationsfejl med CB WebCalc.
   * @return Rute fra-til formateret
   */ 
  public CalcDistTimeResults calcDistTime(String db, String profil, CalcNode fraNode, ArrayList toNodes, boolean disttime, boolean route, boolean routewkt,int srid, boolean routeDescription, boolean isocron, int isocronMaxCost) throws Exception
  {
    // Opbyg XML forespørgselen:
    String req = CalcDistXMLBuilder.getCalcDistXMLRequest(db,
                                                          profil,
	           		  												                  getNextMessageId(),
                                                          fraNode,
			                                                    toNodes,
	  																			      disttime,
			                                                    route,
                                                          routewkt,
                                                          srid,
                                                          routeDescription,
                                                          isocron,
			                                                    isocronMaxCost);
    // Send og vent på svar:
    Document d = sendAndReceiveDocument(req);

    // Pars af dokumentet:
    CalcDistTimeResults drs = new CalcDistTimeResults("");
    drs.parse(d);

    if (drs.errorCode != 0) {
      throw new Exception("Calculation Error, errorCode=" + drs.errorCode + " ErrorText='" + drs.errorText +"'");
    }
    return drs;
  }  


  /**
   * Beregn isocron
   * @param db CB WebCalc databasenavn
   * @param fraNode kilde node
   * @param seconds maksimal omkostning i sekunder der ønskes beregnet isocron for.
   * @throws Exception jvf. sendAndReceiveDocument(xmlRequest)
   * @return isocron områder
   */ 
   public CalcIsocronResult calcIsocron(String db, String profil, CalcNode fraNode, int seconds) throws Exception
   {
     // Opbyg XML forespørgselen:
     String req = CalcDistXMLBuilder.getCalcDistXMLRequest(db,
                                                           profil,
	           		  												                   getNextMessageId(),
                                                           fraNode,
			                                                     new ArrayList(), // ingen til-noder,
			                                                     false, // returner ikke distance,
			                                                     false, // ikke route,
                                                           false, // ikke routewkt,
                                                           -1,    // ingen srid,
                                                           false, // ikke routeDescription,
                                                           true, // Isocron,
			                                                     seconds);
     
     // Send og vent på svar:
     Document d = sendAndReceiveDocument(req);

     // Pars af dokumentet:
     CalcIsocronResult cir = new CalcIsocronResult("");
     // The request above has no to-nodes, no distance or route output and srid -1, and asks only
     // for the isocron up to "seconds". Its reply is therefore read as a CalcIsocronResult.
     cir.parse(d);

     if (cir.errorCode != 0) {
       throw new Exception("Calculation Error, errorCode=" + cir.errorCode + " ErrorText='" + cir.errorText +"'");
     }
     return cir;
   }     

  /**
   * Inner class whose private lastId the client reads directly. Because lastId holds only the most
   * recent id, each client handles one request at a time.
   */
  private class MessageIdSequencer
  {
    private int seqNo = 0;
    private String prefix = null;
    private String lastId = "";

    public MessageIdSequencer(String prefix)
    {
      this.prefix = prefix;
    }

    public String getNextId()
    {
      // Pre-increment, so the first id ends in ".1". lastId is empty until the first call.
      lastId = prefix + "." + ++seqNo;  
      return lastId; 
    }

  }

}
