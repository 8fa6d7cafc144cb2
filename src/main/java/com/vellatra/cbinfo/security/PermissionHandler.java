/*
 * Serves three operations: a list of resources that need authorization, an encrypted short-lived
 * ticket URL, and the redemption of that ticket for the principal's token. The resource list
 * gathers rows for authorized profiles, modules and endpoints plus one administrator row, then
 * pairs them with an XOR hash of all rows. The ticket call makes a fresh AES key, stores its hex
 * form in the server session, and encrypts an expiry time and the caller's IP into the URL. The
 * token call must come later for the same session id, within the expiry window and from the same
 * IP: it reads that key back, decrypts the ticket and checks it.
 */
package com.vellatra.cbinfo.security;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.modules.Module;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.action.PredicateSelectRows;
import com.vellatra.jdaf.request.pub.Request;
import com.vellatra.jdaf.request.pub.RequestFactoryInterface;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

import java.util.Iterator;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request handler that lists the permission resources and issues/validates SAML token tickets.
 */
public class PermissionHandler implements RequestHandlerInterface, RequestFactoryInterface
{
    /**
     * Language bundle keys for the group labels used inside resource descriptions; when a key
     * cannot be read, the English default set in each add method is used instead.
     */
    private static final String PERMISSION_CONFIG_RESOURCES      = "permission.config.resources";
    private static final String PERMISSION_CONFIG_MODULES        = "permission.config.modules";
    private static final String PERMISSION_CONFIG_PROFILES       = "permission.config.profiles";
    private static final String PERMISSION_CONFIG_ENDPOINTS      = "permission.config.endpoints";
    private static final String PERMISSION_CONFIG_DATASOURCES    = "permission.config.datasources";
    private static final String PERMISSION_CONFIG_ADMINISTRATOR  = "permission.config.administrator";
    
    /**
     * Input column names read from the request row; SESSIONID and TOKEN_TICKET_KEY_NAME also
     * become query parameter names in the ticket URL.
     */
    private static final String SESSIONID           = "sessionid";     
    private static final String CALLBACKURL         = "callback-url";  
    private static final String CALLBACKPAGE        = "callback-page";
    /**
     * Separator between the expiry time and the encrypted values in the ticket plaintext; decrypt
     * splits on every occurrence, so a value containing '#' would come back as several fields.
     */
    private static final String STRING_DELIMITER    = "#";
    /**
     * Name under which getTicketUrl stores the hex AES key in the server session and from which
     * getSamlToken reads it back.
     */
    private static final String TOKEN_TICKET_ENC_KEY= "tokenticket_encryption_key";
    private static final String TOKEN_TICKET_KEY_NAME= "key";
    /**
     * Ticket lifetime; encrypt adds 240 * 1000 = 240000 ms to the current time.
     */
    private static final int    EXPIRE_AFTER_SECONDS=240;

    private static final String PERMISSIONHANDLER_GET_RESOURCES = "get-resources";
  //get-saml-token-ticket : input: sessionid, callback-url, callback-page, ipaddr; output: ticket url
    private static final String PERMISSIONHANDLER_GET_TICKET_URL = "get-saml-token-ticket"; 
  //get-saml-token: input: sessionid, ipaddr, key; output: the principal's token.
    private static final String PERMISSIONHANDLER_GET_SAMLTOKEN = "get-saml-token";
    
    private static final JdafLogger logger = new JdafLogger(PermissionHandler.class);
    
    /**
     * {@inheritDoc}
     */
    @Override
    public PCollection execute(SessionState ses, SimpleRequest req, PCollection lastResult) throws Exception
    {
     // Matching ignores case, so "GET-RESOURCES" is accepted too; an unknown operation name yields
     // null rather than an error.
     final String operationName = req.getOperationName();  
       if (operationName.equalsIgnoreCase(PERMISSIONHANDLER_GET_RESOURCES))
       {
         return getResources(ses, req);
       }
       if (operationName.equalsIgnoreCase(PERMISSIONHANDLER_GET_TICKET_URL))
       {
         return getTicketUrl(ses, req);
       }
       if (operationName.equalsIgnoreCase(PERMISSIONHANDLER_GET_SAMLTOKEN))
       {
         return getSamlToken(ses, req);
       }
       return null;
    }
    
    private PCollection getResources(SessionState sessionState, SimpleRequest req) throws Exception
    {
        final ColumnMetadata colmdIdName = new ColumnMetadata("id", 5);
        final ColumnMetadata colmdDesName = new ColumnMetadata("description", 5);
        final RowMetadata rm = new RowMetadata("resource", new ColumnMetadata[] { colmdIdName, colmdDesName });

        final RowList resources = rm.createRowList();
        resources.setName("resources");

        // Ids start with "resources" and descriptions with the bundle text, but a configured
        // resource prefix replaces both.
        String idprefix = "resources";
        String descriptionprefix = GlobalRessources.getInstance().getLanguageBundle().getString(PERMISSION_CONFIG_RESOURCES);
        
        String resourcePrefix = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.permissions.ressource.prefix");
        if ( resourcePrefix != null )
        {
            idprefix = resourcePrefix;
            descriptionprefix = resourcePrefix;
        }
        logger.ifdebug("SpatialMap PM resources id prefix = '"+idprefix+"'");
        logger.ifdebug("SpatialMap PM resources description prefix = '"+descriptionprefix+"'");
        
        // Rows are appended in the order profiles, modules, endpoints, administrator; the hash is
        // an XOR, so this order does not change it.
        try
        {
            addReqAuthProfiles( resources, sessionState, idprefix, descriptionprefix );

            addReqAuthModules( resources, idprefix, descriptionprefix );

            addReqAuthEndpoints( resources, idprefix, descriptionprefix );

            addAminstratorResources( resources, descriptionprefix );
        }
        catch ( Exception e )
        {
            // The message is prefixed and the original stack trace copied, so the log points at
            // the step that failed rather than at this line.
            Exception e2 = new Exception("Error getting permission resource list. "+ e.getMessage(),e);
            e2.setStackTrace( e.getStackTrace() );
            throw e2;
        }
        PCollection pc = ComputeAndAddHashCode(resources);
        logger.info(pc);
        return pc;
    }

    /**
     * Builds one row per profile whose permissionlevel is 'authorized', using the profile
     * handler's get-profiles result. For displayname "Sales" and name "sales" the description ends
     * in "Profiles/Sales (sales)"; an empty displayname leaves just "sales". The id is always
     * idprefix + ".profile." + name.
     */
    private RowList addReqAuthProfiles( RowList resources, SessionState sessionState, String idprefix, String descriptionprefix ) throws Exception
    {
        String profileDescriptionGroup = getLanguageString( PERMISSION_CONFIG_PROFILES, null );
        if ( profileDescriptionGroup == null )
        {
            logger.warn( "Language element '"+PERMISSION_CONFIG_PROFILES+"' is not defined! Using default value." );
            profileDescriptionGroup = "Profiles";
        }
        logger.ifdebug(PERMISSION_CONFIG_PROFILES+" is '"+profileDescriptionGroup+"'");
        
        // doHandlerOperation returns null when the output is not a row list; toRowList then
        // throws, and getResources rewraps that failure.
        final RowList profiles = doHandlerOperation(sessionState, "profile", "get-profiles").toRowList();
        final PredicateSelectRows select = new PredicateSelectRows(new Predicate("permissionlevel='authorized'"));
        final RowList result = select.execute(profiles).toRowList();
        String name;
        for (int i = 0; i < result.size(); i++)
        {
           name = result.row(i).column("displayname").toString();
           if ( name != null && ! name.isEmpty() )
           {
               name = name+" ("+result.row(i).column("name").toString()+")";
           }
           else
           {
               name = result.row(i).column("name").toString();
           }
           
           final Row resource = resources.createRow();
           resource.column( "id" ).set( idprefix+".profile." + result.row(i).column("name").toString() );
           resource.column( "description" ).set( descriptionprefix+"/"+profileDescriptionGroup+"/" + name );
        }
        return resources;
    }
    
    /**
     * Adds a row for each module from ModuleManager whose permission level equals "authorized",
     * ignoring case; the description uses the module name without a display name.
     */
    private RowList addReqAuthModules( RowList resources, String idprefix, String descriptionprefix ) throws Exception
    {
        String moduleDescriptionGroup = getLanguageString( PERMISSION_CONFIG_MODULES, null );
        if ( moduleDescriptionGroup == null )
        {
            logger.warn( "Language element '"+PERMISSION_CONFIG_MODULES+"' is not defined! Using default value." );
            moduleDescriptionGroup = "Modules";
        }
        logger.ifdebug(PERMISSION_CONFIG_MODULES+" is '"+moduleDescriptionGroup+"'");
       
        Vector<?> modules = ModuleManager.getInstance().getModules();
        Iterator<?> it = modules.iterator();
        while (it.hasNext())
        {
            final Module module = (Module) it.next();
            if (module.getPermissionLevel().equalsIgnoreCase("authorized"))
            {
                Row row = resources.createRow();
                row.column( "id" ).set( idprefix+".module." + module.getModuleName() );
                row.column( "description" ).set( descriptionprefix+"/"+moduleDescriptionGroup+"/" + module.getModuleName() );
            }
        }
        return resources;
    }

    /**
     * Adds a row for each endpoint whose permission level from the datasource manager is
     * "authorized"; a null level skips the endpoint. The display name is built as for profiles,
     * e.g. "Main DB (db1)", or just "db1" when no display name exists.
     */
    private RowList addReqAuthEndpoints( RowList resources, String idprefix, String descriptionprefix ) throws Exception
    {
        String endpointsDescriptionGroup = getLanguageString( PERMISSION_CONFIG_ENDPOINTS, null );
        if ( endpointsDescriptionGroup == null )
        {
            logger.warn( "Language element '"+PERMISSION_CONFIG_ENDPOINTS+"' is not defined! Using default value." );
            endpointsDescriptionGroup = "Endpoints";
        }
        logger.ifdebug(PERMISSION_CONFIG_ENDPOINTS+" is '"+endpointsDescriptionGroup+"'");

        DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();
        Iterator<?> it = dm.createEndpointIterator();
        while (it.hasNext())
        {
            final Endpoint endp = (Endpoint) it.next();
            String name = dm.getEndpointDisplayname( endp.getName() );
            if ( name != null && ! name.isEmpty() )
            {
                name = name+" ("+endp.getName()+")";
            }
            else
            {
                name = endp.getName();
            }
            
            final String permissionLevel = dm.getEndpointPermissionLevel(endp.getName());
            if (permissionLevel!=null && permissionLevel.equalsIgnoreCase("authorized"))
            {
                Row row = resources.createRow();
                row.column( "id" ).set( idprefix+".endpoint." + endp.getName() );
                row.column( "description" ).set( descriptionprefix+"/"+endpointsDescriptionGroup+"/" + name );
            }
        }
        return resources;
    }
    
    private RowList getReqAuthDatasources( RowList resources, String idprefix, String descriptionprefix ) throws Exception
    {
        String datasourcesDescriptionGroup = getLanguageString( PERMISSION_CONFIG_DATASOURCES, null );
        if ( datasourcesDescriptionGroup == null )
        {
            logger.error( "Language element '"+PERMISSION_CONFIG_DATASOURCES+"' is not defined! Using default value." );
            datasourcesDescriptionGroup = "Datasources";
        }
        logger.ifdebug(PERMISSION_CONFIG_DATASOURCES+" is '"+datasourcesDescriptionGroup+"'");
        
        final DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();
        final Iterator<?> it = dm.createDatasourceIterator();
        while (it.hasNext())
        {
            Datasource ds = (Datasource) it.next();
            
            String endpointName = ds.getEndpoint().getName();
            if ( endpointName.endsWith("_with_log_"))
            {
                endpointName = endpointName.substring( 0, endpointName.indexOf("_with_log_") );
            }
            
            if ( ds.isHidden())
            {
                continue;
            }
            
            final String permissionLevel = ds.getPermissionLevel();
            if ( permissionLevel != null && permissionLevel.equalsIgnoreCase("authorized")) 
            {
                Row row = resources.createRow();
                row.column( "id" ).set( idprefix+".datasource." + ds.getName() );
                row.column( "description" ).set( descriptionprefix+"/"+datasourcesDescriptionGroup+"/" + endpointName+"/" + ds.getName() );
            }
        }
        return resources;
    }
    
    
    /**
     * The id is fixed as "resources.administrator" and ignores idprefix, so it stays the same when
     * a configured prefix is set. Only the description takes the prefix.
     */
    private RowList addAminstratorResources(RowList resources, String descriptionprefix) throws Exception
    {
        String adminDisplayname = getLanguageString( PERMISSION_CONFIG_ADMINISTRATOR , null );
        if ( adminDisplayname == null )
        {
            logger.warn( "Language element '"+PERMISSION_CONFIG_ADMINISTRATOR+"' is not defined! Using default value." );
            adminDisplayname = "Administrator";
        }
        logger.ifdebug(PERMISSION_CONFIG_ADMINISTRATOR+" is '"+adminDisplayname+"'");
        
        final Row row = resources.createRow();
        row.column( "id" ).set("resources.administrator");
        row.column( "description" ).set(descriptionprefix+"/" + adminDisplayname );
        return resources;
    }
    
    /**
     * Any exception from the bundle lookup yields defaultValue; callers pass null and then
     * substitute their own English default after a warning.
     */
    private String getLanguageString( String textcode, String defaultValue )
    {
        try
        {
            return GlobalRessources.getInstance().getLanguageBundle().getString(textcode);
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }
    

    /**
     * Sends a one-off request to another handler through the session's request manager, with no
     * previous result. It returns the output only when it is a row list; any other outcome gives
     * null.
     */
    private PCollection doHandlerOperation(SessionState sessionState, String handlerName, String oprName) throws Exception
    {
        final SimpleRequest req = new SimpleRequest(handlerName, oprName);
        final Request out = sessionState.getRequestManager().execute(req, null);
        final SimpleRequest sreq = out.toSimpleRequest();
        if (sreq != null && sreq.getOutput() != null && sreq.getOutput().isRowList())
        {
            return sreq.getOutput().toRowList();
        }
        return null;
    }    
    
    /**
     * Folds every row into one 64-bit value. Each id hash is XORed in as a sign-extended int, and
     * each description hash is shifted into the upper 32 bits. For example, one row with id hash 1
     * and description hash 2 gives 0x0000000200000001. An empty list gives 0, and two identical
     * rows cancel each other out.
     */
    private PCollection ComputeAndAddHashCode(RowList rows)
    {
        PComposite pCom = new PComposite();
        Column col = new com.vellatra.jdaf.pcollection.Column(new ColumnMetadata("hashcode", 4));
        long hashCode = 0;
        Iterator<?> it = rows.toVector().iterator();

        while (it.hasNext())
        {
            Row row = (Row) it.next();
            hashCode ^= row.column("id").toString().hashCode();
            hashCode ^= (((long) row.column("description").toString().hashCode()) << 32);
        }
        col.set(hashCode);

        // The composite holds the resource row list first and the hashcode column second.
        pCom.add(rows);
        pCom.add(col);

        return pCom;
    }
    
    /**
     * Redeems a ticket made by getTicketUrl. It rebuilds the AES key from the hex string stored in
     * the named session, then decrypts the ticket, which checks the expiry. It then requires the
     * decrypted IP to equal the ipaddr input. The result is the principal's token collection, or
     * null when the session has no principal.
     */
    private PCollection getSamlToken(SessionState sessionState, SimpleRequest req) throws Exception
    {
        String sessionId = null;
        String encString = null;
        String ipAddress = null;
        final Row input = req.getInput().toRow();
        if (input.getMetadata().columnExist(SESSIONID) )
        {
                sessionId = input.column(SESSIONID).toString();
        }
        if (input.getMetadata().columnExist("ipaddr") )
        {
                ipAddress = input.column("ipaddr").toString();
        }
        
        if (input.getMetadata().columnExist(TOKEN_TICKET_KEY_NAME) )
        {
                encString = input.column(TOKEN_TICKET_KEY_NAME).toString();
        }
        
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(128);
        
        // The key is looked up in the session named by the request, so the ticket and its
        // redemption must use the same session id.
        final CBInfoServerSession serverSession = CBInfoSessionManager.getInstance().getSession(sessionId);
        Column col = serverSession.getPCollection(TOKEN_TICKET_ENC_KEY).toColumn();
        
        SecretKeySpec skeySpec = new SecretKeySpec(asBytes(col.toString()), "AES");
        // Failures here, such as a wrong key, bad hex or an expired ticket, happen before the try
        // block and propagate without the "not Accepted" wrapper.
        String[] ticketValues = decrypt(skeySpec, encString);
        try
        {
            // getTicketUrl encrypts only the IP address, so after the expiry is stripped the first
            // field is that IP.
            if (!ipAddress.equals(ticketValues[0]))
            {
                throw new Exception("Mismatching IP");
            }
            
            return serverSession.getPrincipal()!= null? serverSession.getPrincipal().getTokenPCol(): null; 
        }
        catch (Exception e)
        {
            throw new Exception("Token ticket not Accepted",e);
        }
       
    }
    
    
    /**
     * Issues a ticket URL. It generates a fresh 128-bit AES key and encrypts the expiry time and
     * the caller's ipaddr with it. The key goes into the server session as hex, and the ciphertext
     * goes into the returned URL as the key parameter.
     */
    private PCollection getTicketUrl(SessionState sessionState, SimpleRequest req) throws Exception
    {
        final RowMetadata rmd = new RowMetadata("ticket", new ColumnMetadata[]{ new ColumnMetadata("url", 5) });
        final Row result = rmd.createRow();
        
        String sessionId = null;
        String page = null;
        String callBackUrl = null;
        String ipAddress = null;
        final Row input = req.getInput().toRow();
        if (input.getMetadata().columnExist(SESSIONID) )
        {
                sessionId = input.column(SESSIONID).toString();
        }
        if (input.getMetadata().columnExist(CALLBACKURL) )
        {
                callBackUrl = input.column(CALLBACKURL).toString();
        }
        if (input.getMetadata().columnExist(CALLBACKPAGE) )
        {
                page = input.column(CALLBACKPAGE).toString();
        }
        if (input.getMetadata().columnExist("ipaddr") )
        {
                ipAddress = input.column("ipaddr").toString();
        }
        
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(128);
        
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        
        String Key = encrypt(skeySpec, ipAddress);
        // 16 raw key bytes become a 32-character lowercase hex string, which getSamlToken turns
        // back into bytes with asBytes.
        Column col = new Column(asHex(raw));
        
        final CBInfoServerSession serverSession = CBInfoSessionManager.getInstance().getSession(sessionId);
        // Each ticket request stores its new key under the same name in the session, which
        // getSamlToken later uses to decrypt.
        serverSession.savePCollection(TOKEN_TICKET_ENC_KEY, col);
        
        // For callback "cb", page "p" and session "s1" this gives "cb?page=p&sessionid=s1&key=<hex
        // ciphertext>"; the values are concatenated as given.
        String url = callBackUrl+"?page="+page+"&"+SESSIONID+"="+sessionId+"&"+TOKEN_TICKET_KEY_NAME+"="+Key;
        result.column("url").set(url);
        
        return result;
    }
    
    private String encrypt(SecretKeySpec skeySpec, String... values) throws Exception
    {
        // Instantiate the cipher
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        final long expirationMillis = System.currentTimeMillis() + (EXPIRE_AFTER_SECONDS * 1000L);
     
        final StringBuilder sb = new StringBuilder();
        sb.append(expirationMillis);
        for (String v : values)
        {
            sb.append(STRING_DELIMITER).append(v);
        }
        
        // getBytes and decrypt's new String both use the platform default charset, so issuing and
        // redeeming must run with the same one.
        byte[] encrypted = cipher.doFinal( sb.toString().getBytes( ));
        String hexKey = asHex(encrypted);
        return hexKey;
    }
    
    
    public String[] decrypt(SecretKeySpec skeySpec, String hexKey) throws Exception
    {
        byte[] encrypted = asBytes(hexKey);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        String data = new String(cipher.doFinal(encrypted));
        String[] values = data.split(STRING_DELIMITER);
        final long expirationMillis = Long.parseLong(values[0]);
        final long now = System.currentTimeMillis();
        if (expirationMillis < now)
        {
            throw new Exception("Key has expired.");
        }
        // The returned array drops the expiry, so its index 0 is the first value passed to
        // encrypt.
        final String[] v = new String[values.length-1];
        for (int i = 1; i < values.length; ++i)
        {
            v[i - 1] = values[i];
        }
        return v;
    }

    /**
     * Convert the byte array to an hex string.
     * 
     * @param buf
     * @return
     */
    private String asHex(byte[] buf)
    {
        // Each byte becomes two lowercase hex digits. Masking with 0xff maps signed bytes to
        // 0..255, so byte -1 gives "ff". Values below 0x10 get a leading '0', so 10 gives "0a"
        // instead of "a".
        StringBuilder sb = new StringBuilder(buf.length * 2);

        for (int i = 0; i < buf.length; i++)
        {
            if (((int) buf[i] & 0xff) < 0x10)
            {
                sb.append('0');
            }

            sb.append(Long.toString((int) buf[i] & 0xff, 16));
        }

        return sb.toString();
    }

    /**
     * Convert String to Byte-Array
     */
    private static byte[] asBytes(String hexString)
    {
        // The output length is half the string length, so a trailing odd character is ignored. For
        // example, "0aFF" gives {10, -1}, because 15 << 4 plus 15 is 255, which casts to byte -1.
        byte[] bytes = new byte[(hexString.length() >> 1)];
        int i = 0;
        int c = 0;
        while (i < bytes.length)
        {
            byte high = unhex(hexString.charAt(c));
            c++;
            byte low = unhex(hexString.charAt(c));
            c++;
            bytes[i] = (byte) ((high << 4) + low);
            i++;
        }
        return bytes;
    }

    /**
     * Accepts digits and both upper- and lowercase a to f; any other character throws
     * IllegalArgumentException, which surfaces from asBytes and decrypt.
     */
    private static byte unhex(char c)
    {
        if (c >= '0' && c <= '9')
        {
            return (byte) (c - '0');
        }
        if (c >= 'A' && c <= 'F')
        {
            return (byte) (c - 'A' + 10);
        }
        if (c >= 'a' && c <= 'f')
        {
            return (byte) (c - 'a' + 10);
        }
        throw new IllegalArgumentException("Not a valid hex char '" + c + "'");
    }
    
    public SimpleRequest createSimpleRequest(long oprId) throws Exception
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SimpleRequest createSimpleRequest(String oprName) throws Exception
    {
        // The request names this class's fully qualified name as its handler, followed by the
        // given operation name.
        return new SimpleRequest(getClass().getName(), oprName);
    }
}
