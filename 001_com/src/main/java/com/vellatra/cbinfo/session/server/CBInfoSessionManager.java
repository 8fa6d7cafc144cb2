/*
 * Keeps one registry per server of live sessions, keyed by session id, and creates, looks up,
 * expires and removes them while adding up timing and count statistics. createSession can check
 * the session's application id against an XML applications file. The parsed ids are kept in
 * applicationHash and the file is read again when the document cache reports a change. The session
 * then gets an id and is registered. Lookups go through getSessionState, which marks timed-out
 * sessions as expired; getSession removes an expired session and throws. Cleanup runs inside
 * createSession: below the session limit it runs one randomly chosen task, and at the limit it
 * purges with shrinking timeouts before refusing.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.pub.InvalidAppException;
import com.vellatra.cbinfo.session.pub.InvalidSessionException;
import com.vellatra.cbinfo.session.pub.TimeoutException;
import com.vellatra.cbinfo.util.Guid2;
import com.vellatra.cbinfo.util.TempDir;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.xml.DocumentCache;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*******************************************************************
* Administrates CBInfoServerSessions. *
******************************************************************/
public class CBInfoSessionManager {	
	private static final JdafLogger logger = new JdafLogger(CBInfoSessionManager.class);

	/**
	 * Element and attribute names that readApplicationList reads from the applications XML file.
	 */
	private static final String APPLICATION = "application";
	private static final String APPLICATIONS = "applications";
	private static final String NAME = "name";
	private static final String ID = "id";
	private static final String IPADDR = "ipaddr";
	/**
	 * Stays null until the first getInstance call and is then reused for every later call.
	 */
	protected static CBInfoSessionManager instance = null;

	/**
	 * Maps the session id string to its CBInfoServerSession and is created in the constructor.
	 */
	protected Hashtable sessionHash = null;
	/**
	 * Maps application id to application name; it stays null until readApplicationList first runs,
	 * which only a createSession call with doCheck true triggers, and addAppId relies on it
	 * already existing.
	 */
	protected Hashtable applicationHash = null;

	// Last timestamp for autodelete of sessions
	protected long lastSessionDeleteTimestamp = 0;

	// Last timestamp for autodelete of temporary files
	protected long lastTempDirDeleteTimestamp = 0;
	/**
	 * Guards removeInProgress so that only one removeExpired pass runs at a time; a second caller
	 * returns at once instead of waiting.
	 */
	protected Object removeInProgressSemaphore = new Object();
	protected boolean removeInProgress = false;

	/**
	 * Guards fileDeleteInProgress in the same way for temp-file deletion passes.
	 */
	protected Object fileDeleteInProgressSemaphore = new Object();
	protected boolean fileDeleteInProgress = false;

	/**
	 * The statistics below are kept in milliseconds, and the getters divide by 1000.0 to report
	 * seconds.
	 */
	protected long cbInfoSessionManagerProcessTime = 0;
	protected long maxActiveCount = 0;
	protected long createProcessTime = 0;
	protected long removeProcessTime = 0;
	protected long createCount = 0;
	protected long removeCount = 0;
	protected long renderingCount = 0;
	protected long renderingProcessTime = 0;
	/**
	 * Set from TempDir after each deletion pass; while it is true, the next
	 * checkAndDeleteInTempDir call runs without waiting for the frequency interval.
	 */
	protected boolean remainingFiles = false;

	private static Random randomize = new Random();

	/**
	 *
	 * Private println.
	 */
	private void println(String msg) {
		// The local logger writes only when jdaf.verbose is set, but ServerLog gets the message
		// either way; any exception from the parameter lookup or from logging is swallowed so that
		// logging cannot break a session operation.
		try {
			CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
			if (param.getLocalBooleanValue("jdaf.verbose")==true) {
				logger.info(msg);
			}
			ServerLog.logInfo(this, null, msg, null);
		} catch (Exception e) {
			// Ignored...
		}
	}

	/**
	 *
	 * Private printlnDebug.
	 */
	private void printlnDebug(String msg) {
		// Same pattern as println, gated by jdaf.debug and sent to the debug level.
		try {
			CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
			if (param.getLocalBooleanValue("jdaf.debug")==true) {
				logger.debug(msg);
			}
			ServerLog.logDebug(this, null, msg, null);
		} catch (Exception e) {
			// Ignored...
		}
	}

	/**
	 * There is only one CBInfoSessionManager created per server.
	 */
	protected CBInfoSessionManager() throws Exception {
		// applicationHash is not created here; it waits for the first checked createSession.
		long startTime = startSessionManagerRequest();
		sessionHash = new Hashtable();
		println("Creating CBInfoSessionManager " + this);
		sessionManagerProcessTime(startTime);
	}


	/**
	 *
	 * Retrives the singleton instance of the CBInfoSessionManager.
	 */
	public static synchronized CBInfoSessionManager getInstance() throws Exception {
		// The method is synchronized on the class, so concurrent first calls create only one
		// instance.
		if (instance == null) {
			instance = new CBInfoSessionManager();
		}
		return instance;
	}

	/**
	 *
	 * Returns a CBInfoServerSession from inputRow.
	 */
	public static CBInfoServerSession getCBInfoSession(Row inputRow) throws Exception {
		CBInfoServerSession ses = null;
		// The column that holds the session id is named by configuration; a row without that
		// column yields null instead of an exception.
		String idParam = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.ses.idparam");
		if (inputRow.getMetadata().columnExist(idParam)==true) {
			String sessionid = inputRow.column(idParam).toString();
			// getSession throws for an unknown, invalid or expired id, so once the column is
			// present this never yields null.
			ses = getInstance().getSession(sessionid);
		}
		return ses;
	}

	/**
	 *
	 * Returns a CBInfoServerSession from sessionId.
	 */
	public static CBInfoServerSession getCBInfoSession(String sessionId) throws Exception {
		return getInstance().getSession(sessionId);
	}

	/**
	 *
	 * App id used to do authorization.
	 */
	public synchronized void addAppId(String appId, String appName) {
		// A duplicate id replaces the earlier name.
		long startTime = startSessionManagerRequest();
		printlnDebug("Adding application '" + appName + "'  with id '" + appId + "'.");
		applicationHash.put(appId, appName);
		sessionManagerProcessTime(startTime);
	}

	/**
	 *
	 * Creates a session and adds the session to the hash of active sessions.
	 */
	@SuppressWarnings("deprecation")
	public synchronized CBInfoServerSession createSession(CBInfoServerSession ses, boolean doCheck) throws Exception {
		long startTime = startSessionManagerRequest();

		// A configured application extension is created first so that generateSessionId can ask it
		// for the id.
		String applExtName = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.applext.class");
		if ((applExtName != null) && !applExtName.trim().equals("")) {
			// Initialize application extension if specified...
			ses.createApplExtension(applExtName);
		}

		println("Creating CBInfo session, remote-ip='" + ses.getIpAddr() + "' app.id='" + ses.getApplicationId() + "'");

		long maxSession = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ses.maxsession");
		// For example, with maxsession 100 and 100 live sessions, up to three purges run and the
		// create fails only if 100 remain; below the limit one random cleanup task runs instead.
		if (sessionHash.size() >= maxSession) {
			// In case max sessions is reached...
			removeExpiredIfNeeded();
			if (sessionHash.size() >= maxSession) {
				throw new InvalidSessionException("CBInfo sessioncount exceeded (count=" + sessionHash.size() + "). Increase " + "cbinfo.ses.maxsession" + ".");
			}
		} else {
			cleanUp();
		}

		DocumentCache dc = GlobalRessources.getInstance().getDocumentCache();
		String filename = FileNames.getAbsApplicationsFilename(GlobalRessources.getInstance().getCBInfoParam());

		// With doCheck false the application id is not checked and the applications file need not
		// exist.
		if (doCheck==true) {
			if (new File(filename).exists() == false) {
				throw new Exception("Can not read '" + filename + "'");
			}
			// The list is read on first use, or when the cache reports the file as modified,
			// deleted or new.
			if (applicationHash == null || dc.isModifiedDeletedNew(filename)) {
				readApplicationList(filename);
			}
			if (ses.getApplicationId() == null || applicationHash.containsKey(ses.getApplicationId()) == false) {
				String s = "Application id '" + ses.getApplicationId() + "' is not valid.";
				println(s);
				// The session is flagged invalid before the exception, although it is never
				// registered.
				ses.setInvalid(true);
				throw new InvalidAppException(s);
			}
		}

		// Both flags are cleared before registration, because getSession rejects a session that
		// has either one set.
		ses.setExpired(false);
		ses.setInvalid(false);
		// Fetch the input document before creating the id...
		Document doc = ses.getInputXMLDocument();

		// The extension may build the id from the input document fetched above.
		generateSessionId(ses, doc);

		// Registers this session to SessionManager
		sessionHash.put(ses.getSessionId(), ses);

		createCount++;
		if (sessionHash.size() > maxActiveCount) {
			maxActiveCount = sessionHash.size();
		}
		println("CBInfo session count is " + sessionHash.size());
		sessionManagerProcessTime(startTime);
		// The full create duration is added both to the overall counter and to the create counter.
		endCreate(startTime);

		return ses;
	}

	/*******************************************************************
	Randomly execute one of the cleanUp tasks.
			********************************************************************/
	public synchronized void cleanUp() throws Exception {
		// The parity of the current millisecond works as a coin flip, so each call runs one of the
		// two tasks, and that task is then further limited by its own frequency setting.
		if (System.currentTimeMillis() % 2 == 0) {
			// Removes old sessions...
			checkAndRemoveExpired();
		} else {
			// Removes old temporary files...
			checkAndDeleteInTempDir(GlobalRessources.getInstance().getCBInfoParam());
		}
	}

	public synchronized void removeSession(String sessionId) throws Exception {
		long startTime = startSessionManagerRequest();
		printlnDebug("Removing CBInfo session '" + sessionId + ".");
		// An unknown id is ignored and is not counted; the session's own remove call decides,
		// through the removefiles setting, whether its files are deleted as well.
		CBInfoServerSession ses = getSessionState(sessionId);
		if (ses != null) {
			boolean removeFiles = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.ses.autodelete.removefiles");
			ses.remove(removeFiles);
			sessionHash.remove(sessionId);
			removeCount++;
		}
		sessionManagerProcessTime(startTime);
		endRemove(startTime);
	}

	// Looks up a session and marks it expired if it is timed out
	public synchronized CBInfoServerSession getSessionState(String sessionId) throws Exception {
		printlnDebug("Getting CBInfo session for session id '" + sessionId + ".");
		CBInfoServerSession ses = (CBInfoServerSession) sessionHash.get(sessionId);
		// The timeout is cbinfo.ses.autodelete.age in seconds; a missing id returns null here
		// rather than throwing.
		long timeoutInSec = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ses.autodelete.age");

		if (ses == null) {
			// Session is not found!
			String s = "CBInfo session id '" + sessionId + "' is not found.";
			printlnDebug(s);
		} else if (ses != null && isTimedOut(ses, timeoutInSec)) {
			ses.setExpired(true);
			// Session is time out!
			String s = "CBInfo session id '" + sessionId + "' is timed out.";
			printlnDebug(s);
		}

		return ses;
	}

	public synchronized Vector getSessions() throws Exception {
		long timeoutInSec = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ses.autodelete.age");
		Vector v = new Vector();
		Enumeration iter = sessionHash.elements();
		while (iter.hasMoreElements()) {
			CBInfoServerSession ses = (CBInfoServerSession) iter.nextElement();
			// Called only to refresh each session's expired flag; the boolean result is not used.
			isTimedOut(ses, timeoutInSec);
			v.add(ses);
		}

		// Sort...
		for (int i=0; (v != null) && (i<v.size()-1); i++) {
			CBInfoServerSession s1 = (CBInfoServerSession) v.get(i);
			String k1 = sortKey(s1);
			for (int h=i+1; h<v.size(); h++) {
				CBInfoServerSession s2 = (CBInfoServerSession) v.get(h);
				String k2 = sortKey(s2);
				if (k1.compareTo(k2) < 0) {
					v.set(i, s2);
					v.set(h, s1);
					k1 = k2;
					s1 = s2;
				}
			}
		}
		// Sort end...

		return v;
	}

	private String sortKey(CBInfoServerSession ses) {
		// Timestamp in milliseconds followed by the id, so sessions with equal timestamps are
		// ordered by id.
		long timestamp = ses.getTimestamp().getTime();
		String key = timestamp + " " + ses.getSessionId();
		return key;
	}

	public synchronized CBInfoServerSession getSession(String sessionId) throws Exception {

		// Checks run in order: missing id, unknown id, invalid flag, expired flag.
		if (sessionId == null) {
			throw new InvalidSessionException("Sessionid missing");
		}

		CBInfoServerSession ses = getSessionState(sessionId);

		if (ses == null) {
			throw new InvalidSessionException("CBInfo session '" + sessionId + "' is not valid.");
		}

		if (ses.isInvalid()) {
			throw new InvalidSessionException("CBInfo session '" + sessionId + "' is not valid.");
		}

		if (ses.isExpired()) {
			// The expired session is removed before the TimeoutException, so a second call with
			// the same id gets InvalidSessionException instead.
			removeSession(sessionId);
			throw new TimeoutException("CBInfo session '" + sessionId + "' is expired.");
		}

		return ses;
	}

	private void removeExpiredIfNeeded() throws Exception {
		long maxSession = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ses.maxsession");
		long timeout = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ses.autodelete.age");
		long max = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ses.autodelete.max");

		int count = 0;
		// Runs at most three passes, each removing at most autodelete.max sessions, and the age
		// limit shrinks by 20% each time. For example, an age of 1000 s gives passes at 1000, 800
		// and 640 s, stopping early once the count falls below maxsession.
		while (sessionHash.size() >= maxSession && count < 3) {
			count++;
			removeExpired(timeout, max);
			timeout *= 0.80;
		}
	}

	/**
	 *
	 * Removes all expired session. The session timeout value is read from cbinfo.ses.autodelete.age.
	 */
	public synchronized void removeExpired() throws Exception {
		long startTime = startSessionManagerRequest();
		long timeout = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ses.autodelete.age");
		// 999999 is used as the removal cap, so in practice the count is not limited.
		removeExpired(timeout, 999999);
		sessionManagerProcessTime(startTime);
	}

	/**
	 *
	 * Removes all expired session.
	 */
	public synchronized void removeExpired(long maxAgeInSec, long maxRemoves) {

		// The flag is tested and set under its own lock, so a call made while another pass holds
		// the flag returns without removing anything.
		synchronized (removeInProgressSemaphore) {
			if (removeInProgress) {
				return;
			}
			removeInProgress = true;
		}

		try {
			GlobalRessources.Timer timer = new GlobalRessources.Timer();

			println("Removing " + maxRemoves + " expired CBInfo sessions. Using timeout value " + maxAgeInSec + " sec.");

			Enumeration e = sessionHash.keys();
			int count = 0;
			// Removes only sessions that are flagged expired or older than maxAgeInSec, at most
			// maxRemoves of them; a failure on one session is skipped so the pass continues.
			while (e.hasMoreElements() && count < maxRemoves) {
				String sessionId = (String) e.nextElement();
				if (sessionId != null) {
					CBInfoServerSession ses = (CBInfoServerSession) sessionHash.get(sessionId);
					if (ses != null) {
						if (isTimedOut(ses, maxAgeInSec) == true) {
							try {
								removeSession(ses.getSessionId());
								count++;
							} catch (Exception excp) {
							}
						}
					}
				}
			}
			println(count + " CBInfo sessions has been removed. Elapsed " + timer.elapsedInSeconds() + " sec.");
		} catch (Error t) {
			throw t;
		} finally {
			// Cleared in finally so that an exception cannot leave removal switched off.
			removeInProgress = false;
		}
	}


	/**
	 *
	 * Checks and removes expired sessions. Uses cbinfo.ses.autodelete.freq to set check frequency.
	 */
	private void checkAndRemoveExpired() throws Exception {
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		boolean autodelete = param.getLocalBooleanValue("cbinfo.ses.autodelete");
		long now = System.currentTimeMillis()/1000;

		long freq = param.getLocalLongValue("cbinfo.ses.autodelete.freq");

		// Times are in seconds: with freq 60 a pass runs only if more than 60 s have passed since
		// the last one. The timestamp is updated before removing, so a failed pass still waits a
		// full interval.
		if (autodelete && (now - lastSessionDeleteTimestamp) > freq ) {
			lastSessionDeleteTimestamp = now;
			long timeout = param.getLocalLongValue("cbinfo.ses.autodelete.age");
			long max = param.getLocalLongValue("cbinfo.ses.autodelete.max");
			removeExpired(timeout, max);
		}
	}


	/**
	 *
	 * Indicates if a session is timed out.
	 */
	private boolean isTimedOut(CBInfoServerSession ses, long maxAgeInSec) {
		// An expired flag, once set, stays set; otherwise it is recomputed from the session's
		// timestamp. For example, an age of 90.5 s is expired with maxAgeInSec 90 but not with 91.
		// The flag is written here, so callers that pass a shorter timeout also mark sessions as
		// expired.
		if (ses.isExpired()) {
			return true;
		}

		long t = System.currentTimeMillis();
		double ageInSec =  (t - ses.getTimestamp().getTime())/1000.0;

		ses.setExpired(ageInSec > maxAgeInSec);
		return ses.isExpired();
	}

	private void readApplicationList(String filename) throws Exception {
		// A fresh hash replaces the old one, so ids removed from the file stop being accepted.
		applicationHash = new Hashtable();

		// read xmlfile with application ids
		DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();
		Document doc = docCache.getDocument(filename);


		Node applNode = XMLTools2.getNode(doc, APPLICATIONS);
		if (applNode != null) {
			NodeList nl = XMLTools2.getNodeList(applNode, APPLICATION);
			for (int i=0; i<nl.getLength(); i++) {
				Node e = nl.item(i);
				String appName = XMLTools2.getAttribute(e, NAME);
				String appId = XMLTools2.getAttribute(e, ID);
				String appIp = XMLTools2.getAttribute(e, IPADDR);
				// Entries without an id attribute are skipped.
				if (appId != null) {
					addAppId(appId, appName);
				}
			}
		}
	}

	public synchronized int getSessionCount(){
		if(sessionHash==null) {
			return 0;
		}
		return sessionHash.size();
	}


	/**
	 *
	 * Generate a session id.
	 */
	protected synchronized void generateSessionId(CBInfoServerSession ses, Document doc) throws Exception {
		// A new GUID is the default id; an application extension receives it together with the
		// session and input document, and returns the id actually used.
		String sessionId = Guid2.createGuid().toString();
		if (ses.getApplExtension()!= null) {
			// Check if application extension overrides the sessionid
			sessionId =  ses.getApplExtension().getSessionId(GlobalRessources.getInstance().getCBInfoParam(), ses, doc, sessionId);
		}
		ses.setSessionId(sessionId);
	}

	public synchronized void setDynamicLayerVisibility(String sessionId, String layerName, boolean visible) throws Exception {
		long startTime = startSessionManagerRequest();
		// getSession throws rather than returning null for a bad id, and removes an expired
		// session; a layer name the session does not hold is ignored.
		CBInfoServerSession ses = getSession(sessionId);
		if (ses != null) {
			DynamicLayer dynLayer = ses.getDynamicLayer(layerName);
			if (dynLayer != null) {
				dynLayer.setVisible(visible);
			}
		}
		sessionManagerProcessTime(startTime);
	}

	/*******************************************************
	Removes Dynamic layer and files belonging to layer.
			*******************************************************/
	public synchronized void removeDynamicLayer(String sessionId, String layerName) throws Exception {
		long startTime = startSessionManagerRequest();
		CBInfoServerSession ses = getSession(sessionId);
		if (ses != null) {
			ses.removeDynamicLayer(layerName);
		}
		sessionManagerProcessTime(startTime);
	}

	private synchronized void checkAndDeleteInTempDir(CBInfoParam param) {
		synchronized (fileDeleteInProgressSemaphore) {
			if (fileDeleteInProgress) {
				return;
			}
			fileDeleteInProgress = true;
		}

		try {
			boolean autodelete = param.getLocalBooleanValue("cbinfo.temp.autodelete");
			long freq = param.getLocalLongValue("cbinfo.temp.autodelete.freq");
			long now = System.currentTimeMillis()/1000;

			// Runs when autodelete is on and either the frequency interval in seconds has passed
			// or the last pass left files behind. Each pass deletes at most max files that are
			// older than age and match the filter expression.
			if (autodelete && (now - lastTempDirDeleteTimestamp > freq || remainingFiles)) {
				lastTempDirDeleteTimestamp = now;
				boolean localDebug = param.getLocalBooleanValue("jdaf.verbose");
				long age = param.getLocalLongValue("cbinfo.temp.autodelete.age");
				long max = param.getLocalLongValue("cbinfo.temp.autodelete.max");
				String tempDir = param.getLocalStringValue("cbinfo.temp.dir");

				String regExpr = param.getLocalStringValue("cbinfo.temp.autodelete.filter");

				TempDir dir = new TempDir(tempDir);
				dir.setMaxDeletes((int)max);
				dir.setVerbose(localDebug);
				int count =  dir.deleteOlderThan(age, regExpr);
				remainingFiles = dir.hasRemainingTempFiles();
				println(count + " files has been deleted from '" + tempDir + "'");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			fileDeleteInProgress = false;
		}
	}

	/**
	 * Start time in milliseconds; each operation passes it back to the helpers below to add its
	 * elapsed time.
	 */
	private synchronized long startSessionManagerRequest() {
		return System.currentTimeMillis();
	}

	private synchronized void sessionManagerProcessTime(long startTime) {
		cbInfoSessionManagerProcessTime += System.currentTimeMillis() - startTime;
	}

	private synchronized void endCreate(long startTime) {
		createProcessTime += System.currentTimeMillis() - startTime;
	}

	private synchronized void endRemove(long startTime) {
		removeProcessTime += System.currentTimeMillis() - startTime;
	}

	public synchronized void endRendering(long startTime){
		this.renderingCount++;
		// Adds one rendering to the count and its milliseconds to the rendering total.
		this.renderingProcessTime += System.currentTimeMillis()-startTime;
	}

	/**
	 * @return Returns the renderingProcessTime.
	 */
	public synchronized double getTotalRenderingProcessTime() {
		return renderingProcessTime/1000.0;
	}

	/**
	 * @return Returns the renderingCount.
	 */
	public synchronized long getRenderingCount() {
		return renderingCount;
	}
	/**
	 * @return Returns the cbInfoSessionManagerProcessTime.
	 */
	public double getTotalProcessTime() {
		return cbInfoSessionManagerProcessTime/1000.0;
	}

	public boolean isRemoveInProgress() {
		return removeInProgress;
	}

	public long getCreateCount() {
		return createCount;
	}

	public double getCreateProcessTime() {
		return createProcessTime/1000.0;
	}

	public long getRemoveCount() {
		return removeCount;
	}

	public double getRemoveProcessTime() {
		return removeProcessTime/1000.0;
	}

	public long getMaxActiveCount() {
		return maxActiveCount;
	}
}
