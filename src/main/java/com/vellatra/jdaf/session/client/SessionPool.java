package com.vellatra.jdaf.session.client;

import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.log.server.JdafLogger;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * A pool of JDAF sessions. A caller allocates a session, gets it by its id, runs requests on it
 * and frees it again, after which the session serves the next caller. At most maxPooled sessions
 * exist; when all are in use, allocation waits up to jdaf.ses.connecttimeout seconds for one to
 * be freed.
 */
public class SessionPool {

    private static final JdafLogger logger = new JdafLogger(SessionPool.class);
    private static SessionPool instance = null;

    protected JDAFParam params;
    protected int maxPooled;
    protected String serverConfigFile = null;
    protected boolean reuseSessions = true;
    protected boolean sessionPassThrough = false;

    protected Hashtable<Integer, SessionFacade> sessions = new Hashtable<Integer, SessionFacade>();
    protected Hashtable<Integer, Boolean> inUse = new Hashtable<Integer, Boolean>();
    protected int lastId = 0;
    protected long createdCount = 0;

    /**
     * @param params The parameters of the application (jdaf.ses.proxyclass names the session
     *            class).
     * @param maxPooled The largest number of sessions.
     */
    public SessionPool(JDAFParam params, int maxPooled) {
        this.params = params;
        this.maxPooled = maxPooled;
    }

    /**
     * The pool of the application; if none has been set, one is made from the shared JDAFParam.
     */
    public static synchronized SessionPool getInstance() {
        if (instance == null)
            instance = new SessionPool(JDAFParam.getInstance(), (int) JDAFParam.getLongValue(JDAFParam.MAXPOOLEDSESSIONS));
        return instance;
    }

    public static synchronized void setInstance(SessionPool pool) {
        instance = pool;
    }

    /**
     * Parameter file of the handler side (3-tier), given to the sessions created from now on.
     */
    public synchronized void setServerConfigFile(String serverConfigFile) {
        this.serverConfigFile = serverConfigFile;
    }

    /**
     * If false, a freed session is disconnected instead of being kept for the next caller.
     */
    public synchronized void setReuseSessions(boolean reuseSessions) {
        this.reuseSessions = reuseSessions;
    }

    /**
     * If true, every allocation gets a new session of its own (the id is passed through to a
     * remote client, which disconnects it), and maxPooled does not apply.
     */
    public synchronized void setSessionPassThrough(boolean sessionPassThrough) {
        this.sessionPassThrough = sessionPassThrough;
    }

    /**
     * Allocates a session for the default user.
     *
     * @return The id of the session.
     */
    public int allocatePooledSession() throws Exception {
        return allocatePooledSession(null, null);
    }

    /**
     * Allocates a session: a free one, else a new one, else waits for one to be freed.
     *
     * @return The id of the session.
     */
    public synchronized int allocatePooledSession(String user, String password) throws Exception {
        long timeout = params.getLocalLongValue(JDAFParam.REMOTETIMEOUT) * 1000L;
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            if (!sessionPassThrough) {
                for (Iterator<Integer> it = inUse.keySet().iterator(); it.hasNext();) {
                    Integer id = it.next();
                    if (!inUse.get(id).booleanValue()) {
                        inUse.put(id, Boolean.TRUE);
                        return id.intValue();
                    }
                }
            }
            if (sessionPassThrough || sessions.size() < maxPooled) {
                SessionFacade ses = (SessionFacade) Class.forName(params.getLocalStringValue(JDAFParam.SESSIONPROXYCLASS))
                        .getDeclaredConstructor().newInstance();
                ses.connect(params, serverConfigFile, user, password);
                lastId++;
                createdCount++;
                sessions.put(lastId, ses);
                inUse.put(lastId, Boolean.TRUE);
                return lastId;
            }
            long wait = end - System.currentTimeMillis();
            if (wait <= 0)
                throw new Exception("No free JDAF session: all " + maxPooled + " sessions are in use");
            wait(wait);
        }
    }

    /**
     * @throws Exception if there is no session with the id.
     */
    public synchronized SessionFacade getPooledSession(int id) throws Exception {
        SessionFacade ses = sessions.get(id);
        if (ses == null)
            throw new Exception("No JDAF session with id " + id);
        return ses;
    }

    /**
     * Gives the session back to the pool. An unknown id (such as -1 from a failed allocation) is
     * ignored.
     */
    public synchronized void freePooledSession(int id) {
        if (!sessions.containsKey(id))
            return;
        if (reuseSessions) {
            inUse.put(id, Boolean.FALSE);
            notifyAll();
        } else {
            disconnectAndRemovePooledSession(id);
        }
    }

    /**
     * Disconnects the session and removes it from the pool.
     */
    public synchronized void disconnectAndRemovePooledSession(int id) {
        SessionFacade ses = sessions.remove(id);
        inUse.remove(id);
        notifyAll();
        if (ses != null) {
            try {
                ses.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * The number of sessions allocated now.
     */
    public synchronized long getSessionInUseCount() {
        long count = 0;
        for (Iterator<Boolean> it = inUse.values().iterator(); it.hasNext();)
            if (it.next().booleanValue())
                count++;
        return count;
    }

    /**
     * The number of sessions created since the pool was made.
     */
    public synchronized long getCreatedSessionCount() {
        return createdCount;
    }
}
