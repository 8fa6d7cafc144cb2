/*
 * Keeps one shared registry of server sessions keyed by session id, and creates, looks up, expires
 * and removes them under the instance lock. Creation checks a session cap from configuration and
 * can validate the session's application id against an XML applications list, which is reloaded
 * when the document cache reports that the file changed. Lookups flag sessions older than the
 * configured timeout as expired, and getSession removes such a session and throws. Housekeeping
 * switches between purging timed-out sessions and deleting old temporary files, each limited by
 * its own frequency setting and in-progress flag. Counters and millisecond timings feed the
 * monitor getters, which report seconds.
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

/**
 * This class mantains a set of CBInfoServerSession objects.
 */
@SuppressWarnings("PMD.CommentRequired")
public class CBInfoSessionManager {

    private static final JdafLogger logger = new JdafLogger(CBInfoSessionManager.class);

    private static final String APPLICATION = "application";
    private static final String APPLICATIONS = "applications";
    private static final String NAME = "name";
    private static final String ID = "id";
    private static final String IPADDR = "ipaddr";

    /**
     * Lazily created singleton, built under the class lock in getInstance.
     */
    protected static CBInfoSessionManager instance = null;

    /**
     * Table with currently active sessions
     * Key = String sessionId, Value = CBInfoServerSession
     */
    protected Hashtable sessionHash = null;

    /**
     * Table with known applications
     * Key = String applicationId, Value = String applicationname
     */
    protected Hashtable applicationHash = null;

    /**
     * Both stamps are in seconds since the epoch, not milliseconds, and start at 0. The first
     * housekeeping check therefore always passes its frequency test.
     */
    protected long lastSessionDeleteTimestamp = 0;
    protected long lastTempDirDeleteTimestamp = 0;

    /**
     * Each lock object guards its matching boolean so that a second caller returns at once instead
     * of starting a second pass of the same cleanup.
     */
    protected java.lang.Object removeInProgressSemaphore = new java.lang.Object();
    protected boolean removeInProgress = false;

    protected java.lang.Object fileDeleteInProgressSemaphore = new java.lang.Object();
    protected boolean fileDeleteInProgress = false;

    /**
     * Total milliseconds spent inside timed manager calls, summed by sessionManagerProcessTime and
     * reported in seconds by getTotalProcessTime.
     */
    protected long cbInfoSessionManagerProcessTime = 0; // unit msec
    protected long maxActiveCount = 0;

    protected long createProcessTime = 0; // unit msec
    protected long removeProcessTime = 0; // unit msec
    protected long createCount = 0;
    protected long removeCount = 0;

    protected long renderingCount = 0;
    protected long renderingProcessTime = 0;

    /**
     * Set when the last temp-dir pass reported files still left. The next temp cleanup then runs
     * even if the frequency interval has not passed.
     */
    protected boolean remainingFiles = false;

    private static Random randomize = new Random();

    /**
     * Always logs to ServerLog, and also to the class logger when jdaf.verbose is set. Any
     * exception, such as missing configuration, is swallowed so that logging never breaks the
     * caller.
     */
    private void println(String s) {
        try {
            CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
            if (param.getLocalBooleanValue("jdaf.verbose")) {
                logger.verbose(s);
            }

            ServerLog.logInfo(this, null, s, null);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Same pattern as println, but at debug level and gated by jdaf.debug.
     */
    private void printlnDebug(String s) {
        try {
            CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
            if (param.getLocalBooleanValue("jdaf.debug")) {
                logger.debug(s);
            }

            ServerLog.logDebug(this, null, s, null);
        } catch (Exception e) {
            // do nothing
        }

    }

    /**
     * Only applicationHash is left null here. It is filled the first time createSession runs with
     * doCheck set.
     */
    protected CBInfoSessionManager() throws Exception {
        long startTime = startSessionManagerRequest();
        sessionHash = new Hashtable();
        println("Creating CBInfoSessionManager " + this);
        sessionManagerProcessTime(startTime);
    }

    /**
     * Synchronized on the class so that concurrent first calls build only one instance.
     */
    public static synchronized CBInfoSessionManager getInstance() throws Exception {
        if (instance == null) {
            instance = new CBInfoSessionManager();
        }
        return instance;
    }

    /**
     * The name of the id column comes from cbinfo.ses.idparam. If the row lacks that column, the
     * result is null instead of an exception. If the column is present, getSession runs and can
     * throw for an unknown, invalid or expired id.
     */
    public static CBInfoServerSession getCBInfoSession(Row inputRow) throws Exception {
        CBInfoServerSession ses = null;
        String idParam = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.ses.idparam");
        if (inputRow.getMetadata().columnExist(idParam)) {
            String sessionid = inputRow.column(idParam).toString();
            ses = CBInfoSessionManager.getInstance().getSession(sessionid);
        }

        return ses;
    }

    public static CBInfoServerSession getCBInfoSession(String sessionId) throws Exception {
        return CBInfoSessionManager.getInstance().getSession(sessionId);
    }

    /**
     * Expects applicationHash to exist already. readApplicationList creates a fresh table before
     * it calls this.
     */
    public synchronized void addAppId(String appId, String appName) {
        long startTime = startSessionManagerRequest();
        printlnDebug("Adding application '" + appName + "'  with id '" + appId + "'.");
        applicationHash.put(appId, appName);
        sessionManagerProcessTime(startTime);
    }

    /**
     * Creates cbinfo session
     */
    public synchronized CBInfoServerSession createSession(CBInfoServerSession ses, boolean doCheck) throws Exception {
        // Example of the capacity check: with cbinfo.ses.maxsession = 100 and 100 sessions stored,
        // expired sessions are purged first. Creation fails only if 100 or more remain. Below the
        // cap, one regular cleanup pass runs instead.
        long startTime = startSessionManagerRequest();
        println("Creating CBInfo session, remote-ip='" + ses.getIpAddr() + "' app.id='" + ses.getApplicationId() + "'");

        long maxSession = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ses.maxsession");
        if (sessionHash.size() >= maxSession) {
            removeExpiredIfNeeded();

            if (sessionHash.size() >= maxSession) {
                throw new InvalidSessionException("CBInfo sessioncount exceeded (count=" + sessionHash.size() + "). Increase " + "cbinfo.ses.maxsession" + ".");
            }
        } else {
            this.cleanUp();
        }

        DocumentCache dc = GlobalRessources.getInstance().getDocumentCache();
        String filename = FileNames.getAbsApplicationsFilename(GlobalRessources.getInstance().getCBInfoParam());
        // When doCheck is false, the applications file is neither required nor consulted, and any
        // application id is accepted.
        if (doCheck) {
            if (!new File(filename).exists()) {
                throw new Exception("Can not read '" + filename + "'");
            }

            // The list is reread when it was never loaded or when the document cache says the file
            // is new, modified or deleted.
            if ((applicationHash == null) || (dc.isModifiedDeletedNew(filename))) {
                readApplicationList(filename);
            }

            // The session is flagged invalid before the exception so that a caller still holding
            // it can tell it was rejected.
            if ((ses.getApplicationId() == null) || (!applicationHash.containsKey(ses.getApplicationId()))) {
                String s = "Application id '" + ses.getApplicationId() + "' is not valid.";
                println(s);
                ses.setInvalid(true);
                throw new InvalidAppException(s);
            }
        }

        // Clears any flags left on a reused session object before it gets its new id and enters
        // the table.
        ses.setExpired(false);
        ses.setInvalid(false);

        this.generateSessionId(ses);
        sessionHash.put(ses.getSessionId(), ses);
        createCount++;

        // Records the highest number of sessions ever stored at once.
        if (sessionHash.size() > maxActiveCount) {
            maxActiveCount = sessionHash.size();
        }
        println("CBInfo session '" + ses.getSessionId() + "' is created");
        println("CBInfo session count is " + sessionHash.size());
        sessionManagerProcessTime(startTime);
        endCreate(startTime);
        return ses;
    }

    /**
     * Removes expired sessions and expired temp files
     *
     * @throws Exception
     */
    public synchronized void cleanUp() throws Exception {
        // Chooses one of the two cleanup tasks from the current clock. On an even value, expired
        // sessions are purged. Otherwise, old temp files are deleted. Each task also applies its
        // own frequency check.
        int n = (int) System.currentTimeMillis() % 2;
        if (n == 0) {
            checkAndRemoveExpired();
        } else {
            checkAndDeleteInTempDir();
        }
    }

    /**
     * Removes cbinfo session.
     * Removes the session from cache.
     */
    public synchronized void removeSession(String sessionId) throws Exception {
        long startTime = startSessionManagerRequest();
        printlnDebug("Removing CBInfo session '" + sessionId + ".");
        // Goes through getSessionState, so the lookup may mark the session expired as a side
        // effect. An unknown id is a silent no-op apart from the timing counters.
        CBInfoServerSession ses = this.getSessionState(sessionId);
        if (ses != null) {
            boolean removeFiles = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.ses.autodelete.removefiles");
            // The session releases its own resources first, deleting files only when
            // cbinfo.ses.autodelete.removefiles is set. Only then is it dropped from the table.
            ses.remove(removeFiles);
            sessionHash.remove(sessionId);
            removeCount++;
        }
        sessionManagerProcessTime(startTime);
        endRemove(startTime);
    }

    /**
     * Returns cbinfo session state.
     * The session is not removed or touched.
     * If session is timed out, expired=true is flagged.
     */
    public synchronized CBInfoServerSession getSessionState(String sessionId) throws Exception {
        printlnDebug("Getting CBInfo session for session id '" + sessionId + ".");
        // The timeout is read in seconds from cbinfo.ses.autodelete.age on every call, so
        // configuration changes take effect on the next lookup.
        CBInfoServerSession ses = (CBInfoServerSession) sessionHash.get(sessionId);
        long timeoutInSec = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ses.autodelete.age");

        if (ses == null) {
            String s = "CBInfo session id '" + sessionId + "' is not found.";

            printlnDebug(s);
        } else if ((ses != null) && isTimedOut(ses, timeoutInSec)) {

            // The expired flag is only set here. Unlike getSession, this method never removes the
            // session or throws.
            ses.setExpired(true);
            String s = "CBInfo session id '" + sessionId + "' is timed out.";

            printlnDebug(s);
        }

        return ses;
    }

    /**
     * Returns all cbinfo sessions
     */
    public synchronized Vector getSessions() throws Exception {

        // Every stored session is returned, expired ones included. Calling isTimedOut only
        // refreshes each expired flag so that the caller sees current states.
        long timeoutInSec = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ses.autodelete.age");

        Vector v = new Vector();
        Enumeration iter = sessionHash.elements();
        while (iter.hasMoreElements()) {
            CBInfoServerSession ses = (CBInfoServerSession) iter.nextElement();
            isTimedOut(ses, timeoutInSec);
            v.add(ses);
        }

        // Sort vector
        for (int i = 0; (v != null) && (i < v.size() - 1); i++) {

            // Exchange sort in descending order of the key string "timestamp sessionId". The
            // compare is on text, so for timestamps with the same number of digits the newest
            // session comes first. For example, "1700000005000 b" sorts before "1700000001000 a".
            CBInfoServerSession s1 = (CBInfoServerSession) v.get(i);
            String k1 = sortKey(s1);

            for (int h = i + 1; h < v.size(); h++) {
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

        return v;
    }

    /**
     * The session id is appended so that sessions created in the same millisecond still have
     * distinct keys.
     */
    private String sortKey(CBInfoServerSession ses) {
        long timestamp = ses.getTimestamp().getTime();
        String key = timestamp + " " + ses.getSessionId();
        return key;
    }

    /**
     * Returns cbinfo session.
     * If session is invalid, InvalidSessionException is thrown.
     * If session is expired, it is removed and TimeoutException is thrown.
     */
    public synchronized CBInfoServerSession getSession(String sessionId) throws Exception {

        // A null id is rejected up front with InvalidSessionException instead of being looked up.
        if (sessionId == null) {
            throw new InvalidSessionException("Sessionid missing");
        }

        // Order matters here. An unknown id and an invalid session both give
        // InvalidSessionException. An expired session is removed from the table before
        // TimeoutException is thrown, so a second call with the same id reports it as unknown.
        CBInfoServerSession ses = getSessionState(sessionId);

        if (ses == null) {
            throw new InvalidSessionException("CBInfo session '" + sessionId + "' is not valid.");

        } else if (ses.isInvalid()) {
            throw new InvalidSessionException("CBInfo session '" + sessionId + "' is not valid.");

        } else if (ses.isExpired()) {
            removeSession(sessionId);
            throw new TimeoutException("CBInfo session '" + sessionId + "' is expired.");
        }

        return ses;
    }

    private void removeExpiredIfNeeded() throws Exception {
        // Called only by createSession when the cap is reached, which is why it logs at error
        // level.
        logger.error("CBInfo sessioncount exceeded (count=" + sessionHash.size() + "). Trying to remove the oldest sessions. Increase " + "cbinfo.ses.maxsession" + ".");

        long maxSession = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ses.maxsession");
        long timeout = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ses.autodelete.age");
        long max = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ses.autodelete.max");

        int count = 0;
        // Runs up to 4 purge passes while the count is at least 90% of the cap, shrinking the age
        // limit by 20% after each pass. Example: with a timeout of 3600 s, the passes use 3600,
        // 2880, 2304 and 1843 s, each removing at most cbinfo.ses.autodelete.max sessions.
        while (sessionHash.size() >= maxSession * 0.9 && count < 4) {
            count++;
            removeExpired(timeout, max);
            timeout = (long) ((double) timeout * 0.8);
        }

    }

    /**
     * Removes all expired cbinfo sessions.
     */
    public synchronized void removeExpired() throws Exception {
        // Purges with the configured age limit and a large fixed removal cap, ignoring
        // cbinfo.ses.autodelete.max.
        long startTime = startSessionManagerRequest();
        long timeout = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ses.autodelete.age");
        removeExpired(timeout, 999999);
        sessionManagerProcessTime(startTime);
    }

    /**
     * Removes expired cbinfo sessions.
     */
    public synchronized void removeExpired(long maxAgeInSec, long maxRemoves) {

        // If another purge is already running, the call returns at once and removes nothing.
        synchronized (removeInProgressSemaphore) {
            if (removeInProgress) {
                return;
            }
            removeInProgress = true;
        }

        try {
            GlobalRessources.Timer timer = new GlobalRessources.Timer();

            println("Removing " + maxRemoves + " expired CBInfo sessions. Using timeout value " + maxAgeInSec + " sec.");
            // Walks a snapshot-style key enumeration of the table while removeSession deletes
            // entries from it. The loop stops after maxRemoves successful removals.
            Enumeration e = sessionHash.keys();

            CBInfoServerSession ses = null;
            int count = 0;
            while (e.hasMoreElements() && count < maxRemoves) {
                String sessionId = (String) e.nextElement();

                if (sessionId != null) {
                    ses = (CBInfoServerSession) sessionHash.get(sessionId);
                    // A failure while removing one session is ignored so the purge goes on with
                    // the rest. That session is not counted.
                    if ((ses != null) && isTimedOut(ses, maxAgeInSec)) {
                        try {
                            removeSession(ses.getSessionId());
                            count++;
                        } catch (Exception excp) {
                            // do nothing
                        }
                    }
                }
            }
            println(count + " CBInfo sessions have been removed. Elapsed " + timer.elapsedInSeconds() + " sec.");
        } catch (Error t) {
            throw t;
        } finally {
            // Clears the flag whether the pass finished or failed, so that later purges are not
            // locked out.
            removeInProgress = false;
        }
    }

    private void checkAndRemoveExpired() throws Exception {
        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
        boolean autodelete = param.getLocalBooleanValue("cbinfo.ses.autodelete");
        // Times are in seconds. The purge runs only if auto-delete is on and more than
        // cbinfo.ses.autodelete.freq seconds have passed since the last run. The stamp is updated
        // before the purge, so a failed purge still waits a full interval.
        long now = System.currentTimeMillis() / 1000;
        long freq = param.getLocalLongValue("cbinfo.ses.autodelete.freq");
        if (autodelete && ((now - lastSessionDeleteTimestamp) > freq)) {
            lastSessionDeleteTimestamp = now;
            long timeout = param.getLocalLongValue("cbinfo.ses.autodelete.age");
            long max = param.getLocalLongValue("cbinfo.ses.autodelete.max");
            removeExpired(timeout, max);
        }
    }

    /**
     * Once a session is marked expired it stays expired, whatever age limit is passed later.
     * Otherwise its age is computed in seconds as a fraction. Example: a session stamped 90 500 ms
     * ago with a limit of 90 s has age 90.5 and becomes expired.
     */
    private boolean isTimedOut(CBInfoServerSession ses, long maxAgeInSec) {

        if (ses.isExpired()) {
            return true;
        }

        long t = System.currentTimeMillis();
        double ageInSec = (double) (t - ses.getTimestamp().getTime()) / 1000.0;
        ses.setExpired(ageInSec > maxAgeInSec);
        return ses.isExpired();
    }

    private void readApplicationList(String filename) throws Exception {
        // Replaces the whole table before reading, so applications removed from the file are
        // forgotten.
        applicationHash = new Hashtable();

        DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();
        Document doc = docCache.getDocument(filename);

        Node applNode = XMLTools2.getNode(doc, APPLICATIONS);
        if (applNode != null) {
            NodeList nl = XMLTools2.getNodeList(applNode, APPLICATION);
            for (int i = 0; i < nl.getLength(); i++) {
                Node e = nl.item(i);
                String appName = XMLTools2.getAttribute(e, NAME);
                String appId = XMLTools2.getAttribute(e, ID);
                String ipAddr = XMLTools2.getAttribute(e, IPADDR);

                // Entries without an id attribute are skipped. A duplicate id keeps the name of
                // the last entry read.
                if (appId != null) {
                    addAppId(appId, appName);
                }

            }
        }
    }

    /**
     * Returns count of active cbinfo sessions
     */
    public synchronized int getSessionCount() {
        // Returns 0 instead of failing when no session table exists.
        if (sessionHash == null) {
            return 0;
        }
        return sessionHash.size();
    }

    /**
     * Generates a unique session id
     */
    protected synchronized void generateSessionId(CBInfoServerSession ses) throws Exception {
        // The session id is a freshly created GUID string, which is written straight into the
        // session.
        String sessionId = Guid2.createGuid().toString();
        ses.setSessionId(sessionId);
    }

    /**
     * Helper method for setting visibility on dynamic layer
     */
    public synchronized void setDynamicLayerVisibility(String sessionId, String layerName, boolean visible) throws Exception {
        long startTime = startSessionManagerRequest();
        // Uses getSession, so an unknown, invalid or expired id throws before the layer is
        // touched. An unknown layer name is ignored.
        CBInfoServerSession ses = this.getSession(sessionId);
        if (ses != null) {
            DynamicLayer dynLayer = ses.getDynamicLayer(layerName);
            if (dynLayer != null) {
                dynLayer.setVisible(visible);
            }
        }
        sessionManagerProcessTime(startTime);
    }

    /**
     * Helper method for removing dynamic layer
     */
    public synchronized void removeDynamicLayer(String sessionId, String layerName) throws Exception {
        long startTime = startSessionManagerRequest();
        CBInfoServerSession ses = this.getSession(sessionId);
        if (ses != null) {
            ses.removeDynamicLayer(layerName);
        }
        sessionManagerProcessTime(startTime);
    }

    /**
     * Removes obsolete files in temporary directory
     */
    public synchronized void checkAndDeleteInTempDir() {
        // Same guard as removeExpired. A concurrent call returns at once, and the finally block
        // below releases the flag.
        synchronized (fileDeleteInProgressSemaphore) {
            if (fileDeleteInProgress) {
                return;
            }
            fileDeleteInProgress = true;
        }
        try {
            CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
            boolean autodelete = param.getLocalBooleanValue("cbinfo.temp.autodelete");
            long freq = param.getLocalLongValue("cbinfo.temp.autodelete.freq");
            long now = System.currentTimeMillis() / 1000;

            // Runs when auto-delete is on and either the frequency interval (in seconds) has
            // passed or the last pass left files behind. The second case lets a capped pass
            // continue on the next cleanup.
            if (autodelete && ((now - lastTempDirDeleteTimestamp > freq) || remainingFiles)) {
                lastTempDirDeleteTimestamp = now;

                boolean localDebug = param.getLocalBooleanValue("jdaf.verbose");
                long age = param.getLocalLongValue("cbinfo.temp.autodelete.age");
                long max = param.getLocalLongValue("cbinfo.temp.autodelete.max");
                String tempDir = param.getLocalStringValue("cbinfo.temp.dir");
                String regExpr = param.getLocalStringValue("cbinfo.temp.autodelete.filter");

                TempDir dir = new TempDir(tempDir);
                dir.setMaxDeletes((int) max);
                dir.setVerbose(localDebug);
                int count = dir.deleteOlderThan(age, regExpr);
                // When cbinfo.temp.autodelete.max cuts a pass short, this flag makes the next
                // check skip the frequency wait.
                remainingFiles = dir.hasRemainingTempFiles();

                println(count + " files have been deleted from '" + tempDir + "'");
            }
        } catch (java.lang.Exception excp) {
            logger.error("Error deleting temp files", excp);
        } finally {
            fileDeleteInProgress = false;
        }
    }

    /* ****************************************************************************
     * Monitor methods
     * ****************************************************************************
     */
    private synchronized long startSessionManagerRequest() {
        // Start stamp in milliseconds, passed back to the matching end method, which adds the
        // elapsed time to its counter.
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

    public synchronized void endRendering(long startTime) {
        renderingCount++;
        renderingProcessTime += System.currentTimeMillis() - startTime;
    }

    public synchronized double getTotalRenderingProcessTime() {
        // Counters are stored in milliseconds and returned as seconds. For example, 2500 ms gives
        // 2.5.
        return (double) renderingProcessTime / 1000.0;
    }

    public synchronized long getRenderingCount() {
        return renderingCount;
    }

    public double getTotalProcessTime() {
        return (double) cbInfoSessionManagerProcessTime / 1000.0;
    }

    public boolean isRemoveInProgress() {
        return removeInProgress;
    }

    public long getCreateCount() {
        return createCount;
    }

    public double getCreateProcessTime() {
        return (double) createProcessTime / 1000.0;
    }

    public long getRemoveCount() {
        return removeCount;
    }

    public double getRemoveProcessTime() {
        return (double) removeProcessTime / 1000.0;
    }

    public long getMaxActiveCount() {
        return maxActiveCount;
    }
}
