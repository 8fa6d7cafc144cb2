package com.vellatra.cbinfo.security;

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
 * Handler for permission resources and SAML token tickets.
 * Operations handled by this handler: <ul>
 * <li>get-resources
 * <li>get-saml-token-ticket
 * <li>get-saml-token
 * </ul>
 */
public class PermissionHandler implements RequestHandlerInterface,
		RequestFactoryInterface {

	/* Language key for the label of the modules resource group */
	private static final String PERMISSION_CONFIG_MODULES = "permission.config.modules";
	/* Language key for the label of the profiles resource group */
	private static final String PERMISSION_CONFIG_PROFILES = "permission.config.profiles";
	private static final String SESSIONID = "sessionid";
	private static final String CALLBACKURL = "callback-url";
	private static final String CALLBACKPAGE = "callback-page";

	private static final String STRING_DELIMITER = "#";

	/*
	 * Session key under which the token ticket encryption key is stored.
	 */
	private static final String TOKEN_TICKET_ENC_KEY= "tokenticket_encryption_key";
	/*
	 * The encryption key name to be passed in URL while creating token ticket
	 */
	private static final String TOKEN_TICKET_KEY_NAME = "key";

	/*
	 * The key will expire after EXPIRE_AFTER_SECONDS seconds and can be used
	 * for generating JAAS Saml token.
	 */
	private static final int EXPIRE_AFTER_SECONDS = 240;

	/*
	 * The handler operation names
	 */
	private static final String PERMISSIONHANDLER_GET_RESOURCES = "get-resources";
	private static final String PERMISSIONHANDLER_GET_TICKET_URL = "get-saml-token-ticket";
	private static final String PERMISSIONHANDLER_GET_SAMLTOKEN = "get-saml-token";

	/*
	 * Common logger instance
	 */
	private static final JdafLogger logger = new JdafLogger(
			PermissionHandler.class);

	public PCollection execute(SessionState ses, SimpleRequest req,
			PCollection lastResult) throws Exception {

		String operationName = req.getOperationName();
		if (operationName.equalsIgnoreCase(PERMISSIONHANDLER_GET_RESOURCES))
			return getResources(ses, req);

		if (operationName.equalsIgnoreCase(PERMISSIONHANDLER_GET_TICKET_URL))
			return getTicketUrl(ses, req);

		if (operationName.equalsIgnoreCase(PERMISSIONHANDLER_GET_SAMLTOKEN))
			return getSamlToken(ses, req);

		return null;
	}

	/**
	 * Creates a list of permission resources for all profiles and modules
	 * requiring authorization. Each resource gets an id built from the
	 * configured prefix, <code>.profile.</code> or <code>.module.</code> and
	 * the name, and a description built from the prefix, the group label and
	 * the name.
	 * 
	 * @return composite holding the resource list and its hash code column
	 */

	private PCollection getResources(SessionState sessionState, SimpleRequest req)
			throws Exception {

		RowMetadata rm = new RowMetadata("resource", new ColumnMetadata[] {
				new ColumnMetadata("id", 5),
				new ColumnMetadata("description", 5) });

		RowList resources = (RowList) rm.createRowList();
		resources.setName("resources");

		try {
			// first add authorized profiles
			resources = getReqAuthProfiles(resources, sessionState);
			// then add authorized modules
			resources = getReqAuthModules(resources);

		} catch (Exception e) {
			throw new Exception("Error getting permission resource list"
					+ e.getMessage(), e);
		}

		return ComputeAndAddHashCode(resources);

	}

	private RowList getReqAuthProfiles(RowList resources, SessionState sessionState)
			throws Exception {
		String generalPrefix = GlobalRessources.getInstance()
		.getCBInfoParam()
		.getLocalStringValue("cbinfo.permissions.ressource.prefix");
		
		
		String profileDescriptionGroup = GlobalRessources.getInstance()
				.getLanguageBundle().getString(
						PermissionHandler.PERMISSION_CONFIG_PROFILES);

		logger.debug(PermissionHandler.PERMISSION_CONFIG_PROFILES + " is '"
				+ profileDescriptionGroup + "'");

		if (profileDescriptionGroup == null) {
			logger.error("Language element '" + PermissionHandler.PERMISSION_CONFIG_PROFILES
					+ "' is not defined!");
			// we keep on troucking!
			profileDescriptionGroup = "Profiles";
		}

		RowList profiles = (RowList) doHandlerOperation(sessionState, "profile",
				"get-profiles").toRowList();

		// select clause
		Predicate pred = new Predicate("permissionlevel='authorized'");

		PredicateSelectRows select = new PredicateSelectRows(pred);
		RowList result = (RowList) select.execute(profiles).toRowList();

		for (int i = 0; i < result.size(); i++) {
			Row resource = resources.createRow();
			resource.column("id").set(
					generalPrefix + ".profile."
							+ result.row(i).column("name").toString());
			resource.column("description").set(
					generalPrefix + "/" + profileDescriptionGroup
							+ "/" + result.row(i).column("name").toString());
		}

		return resources;
	}


	private RowList getReqAuthModules(RowList resources)
			throws Exception {
		String generalPrefix = GlobalRessources.getInstance()
		.getCBInfoParam()
		.getLocalStringValue("cbinfo.permissions.ressource.prefix");
		String moduleDescriptionGroup = GlobalRessources.getInstance()
				.getLanguageBundle().getString(
						PermissionHandler.PERMISSION_CONFIG_MODULES);

		logger.debug(PermissionHandler.PERMISSION_CONFIG_MODULES + " is '"
				+ moduleDescriptionGroup + "'");

		if (moduleDescriptionGroup == null) {
			logger.error("Language element '" + PermissionHandler.PERMISSION_CONFIG_MODULES
					+ "' is not defined!");
			// we keep on troucking!
			moduleDescriptionGroup = "Modules";
		}

		Vector modules = ModuleManager.getInstance().getModules();
		Iterator<Module> it = modules.iterator();
		while (it.hasNext()) {
			Module module = (Module) it.next();
			if (module.getPermissionLevel().equalsIgnoreCase(
					"authorized")) {
				Row row = resources.createRow();
				row.column("id").set(
						generalPrefix + ".module."
								+ module.getModuleName());
				row.column("description").set(
						generalPrefix
								+ "/" + moduleDescriptionGroup + "/"
								+ module.getModuleName());
			}
		}

		return resources;
	}

	
	/* Runs an operation on another handler and returns its row list output, or null */
	private PCollection doHandlerOperation(SessionState sessionState, String handlerName, String oprName) throws Exception {
		SimpleRequest req = new SimpleRequest(handlerName, oprName);
		SimpleRequest out = sessionState.getRequestManager().execute(req, null).toSimpleRequest();		
		if (out != null && out.getOutput() != null && out.getOutput().isRowList()) {
			return out.getOutput().toRowList();
		} else
			return null;
	}
	
	
	/**
	 * Compute a cache id as an 'xor' from hash codes of all IDs for supplied
	 * resources. The result will typically 'change' whenever resources are
	 * added or removed.
	 * 
	 * @param rows
	 *            resource rows to compute the hash code from.
	 * @return composite holding the rows and a 'hashcode' column
	 */
	private PCollection ComputeAndAddHashCode(RowList rows) {
		PComposite pCom = new PComposite();
		
		Column col = new Column(new ColumnMetadata("hashcode",
				3));

		int hashCode = 0;
		Iterator<Row> i = rows.toVector().iterator();
		while (i.hasNext()) {
			Row row = (Row) i.next();
			hashCode ^= row.column("id").toString().hashCode();
		}

		col.set(hashCode);
		pCom.add(rows);
		pCom.add(col);
		return pCom;
	}

	/**
	 * Validates a token ticket created by getTicketUrl. The key is decrypted
	 * with the encryption key stored in the server session, its expiry is
	 * checked and the contained ip address must match the client ip address.
	 * 
	 * @return the token of the session principal, or null if there is no
	 *         principal
	 * @throws Exception
	 *             if the token ticket is not accepted
	 */

	private PCollection getSamlToken(SessionState sessionState, SimpleRequest req)
			throws Exception {
		String sessionId = null;
		String encString = null;
		String ipAddress = null;

		Row input = (Row) req.getInput().toRow();
		if (input.getMetadata().columnExist(PermissionHandler.SESSIONID))
			sessionId = input.column(PermissionHandler.SESSIONID).toString();

		if (input.getMetadata().columnExist("ipaddr"))
			ipAddress = input.column("ipaddr").toString();
		
		if (input.getMetadata().columnExist(PermissionHandler.TOKEN_TICKET_KEY_NAME))
			encString = input.column(PermissionHandler.TOKEN_TICKET_KEY_NAME).toString();

		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		kgen.init(128);
		CBInfoServerSession serverSession = (CBInfoServerSession)CBInfoSessionManager.getInstance().getSession(sessionId);
		
		Column col = (Column) serverSession.getPCollection(PermissionHandler.TOKEN_TICKET_ENC_KEY).toColumn();

		SecretKeySpec skeySpec = new SecretKeySpec(asBytes(col.toString()),
				"AES");

		String[] result = decrypt(skeySpec, encString);
		try {

			if (!ipAddress.equals(result[0]))
				throw new Exception("Mismatching IP");
			else
				return serverSession.getPrincipal() != null ? serverSession.getPrincipal().getTokenPCol() : null;

		} catch (Exception e) {
			throw new Exception("Token ticket not Accepted", e);
		}
	}

	/**
	 * Creates a token ticket url. A new AES key is generated and stored in
	 * the server session; the client ip address is encrypted with it together
	 * with an expiry time, and the result is passed as key parameter in the
	 * callback url. The ticket is later validated by getSamlToken.
	 * 
	 * @return row with the 'url' column
	 */
	private PCollection getTicketUrl(SessionState sessionState, SimpleRequest req) throws Exception {
		
		RowMetadata rmd = new RowMetadata("ticket", new ColumnMetadata[] {
				new ColumnMetadata("url", 5) });
		Row result = (Row)rmd.createRow();
		
		Row input = (Row)req.getInput().toRow();
		String sessionId = null;
		String page = null;
		String callBackUrl = null;
		String ipAddress = null;

		if (input.getMetadata().columnExist(PermissionHandler.SESSIONID))
			sessionId = input.column(PermissionHandler.SESSIONID).toString();

		if (input.getMetadata().columnExist(PermissionHandler.CALLBACKURL))
			callBackUrl = input.column(PermissionHandler.CALLBACKURL).toString();

		if (input.getMetadata().columnExist(PermissionHandler.CALLBACKPAGE))
			page = input.column(PermissionHandler.CALLBACKPAGE).toString();

		if (input.getMetadata().columnExist("ipaddr"))
			ipAddress = input.column("ipaddr").toString();

		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		kgen.init(128);
		// Generate key
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		// Encrypt the ip address
		String Key = encrypt(skeySpec, ipAddress);

		// Create symmetric key which can be used from session until
		// encryption key expires.
		
		Column col = new Column(asHex(raw));
		
		CBInfoServerSession serverSession = (CBInfoServerSession)CBInfoSessionManager.getInstance().getSession(sessionId);
		// Add encryption key to the  server session
		serverSession.savePCollection(PermissionHandler.TOKEN_TICKET_ENC_KEY, col);
		// Create the callback url
		String url = callBackUrl
		+ "?page=" + page + "&sessionid=" + sessionId + "&"
		+ PermissionHandler.TOKEN_TICKET_KEY_NAME + "=" + Key;
		
		result.column("url").set(url);
		
		return result;
	}

	// Encrypt the ip address along with expiry time
	private String encrypt(SecretKeySpec skeySpec, String... values)
			throws Exception {

		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		long expirationMillis = System.currentTimeMillis() + (EXPIRE_AFTER_SECONDS * 1000);
		StringBuilder sb = new StringBuilder();
		sb.append(expirationMillis);

		for (String v : values)
			sb.append(STRING_DELIMITER).append(v);

		byte[] encrypted = cipher.doFinal(sb.toString().getBytes());
		String hexKey = asHex(encrypted);
		return hexKey;
	}

	// Decrypt the ip address along with expiry time
	public String[] decrypt(SecretKeySpec skeySpec, String hexKey)
			throws Exception {
		byte[] encrypted = asBytes(hexKey);
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		String data = new String(cipher.doFinal(encrypted));
		String[] values = data.split(STRING_DELIMITER);
		// Check if key expired
		long expirationMillis = Long.parseLong(values[0]);
		long now = System.currentTimeMillis();
		if (expirationMillis < now) {
			throw new Exception("Key has expired.");
		}
		// Return the values without the expiry time
		String[] v = new String[values.length - 1];
		for (int i = 1; i < values.length; i++) {
			v[i - 1] = values[i];
		}
		return v;
	}

	private String asHex(byte buf[]) {
		StringBuilder sb = new StringBuilder(buf.length * 2);
		for (int i = 0; i < buf.length; i++) {
			if (((int) buf[i] & 0xff) < 0x10)
				sb.append("0");
			sb.append(Long.toString((int) buf[i] & 0xff, 16));
		}
		return sb.toString();
	}

	/**
	 * Helper function
	 * 
	 * @param h
	 *            hex character string
	 * @return byte array with input data
	 */
	private byte[] asBytes(String h) {
		byte[] bytes = new byte[h.length() >> 1];
		int i = 0, c = 0;
		while (i < bytes.length) {
			int high = unhex(h.charAt(c));
			int low = unhex(h.charAt(c + 1));
			bytes[i] = (byte) ((high << 4) + low);
			i++;
			c += 2;
		}
		return bytes;
	}

	private byte unhex(char c) {
		if (c >= '0' && c <= '9')
			return (byte) (c - '0');
		if (c >= 'A' && c <= 'F')
			return (byte) ((c - 'A') + 10);
		if (c >= 'a' && c <= 'f')
			return (byte) ((c - 'a') + 10);
		throw new IllegalArgumentException("No valid Hex char " + c);
	}
	
	public SimpleRequest createSimpleRequest(long oprId) throws Exception {return null;}

	public SimpleRequest createSimpleRequest(String oprName) throws Exception {return new SimpleRequest(getClass().getName(), oprName);	}

}
