/*
 * Keeps one process-wide cache of Profile objects, keyed by lowercased name, and loads each from
 * its XML file on demand. getProfile is the main path: on a miss it looks in the profile folder
 * and then the modified-profile folder, and on a hit it rechecks the cached profile at most every
 * ten seconds, rebuilding it when the file or the map server debug settings change. loadAndCache
 * builds a profile, replaces its cache entry and queues a "profile.changed" event, which
 * getProfile then runs through the observer manager before returning. The other methods read the
 * profiles list file to report names, public entries and the default profile.
 */
package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.global.observer.EventInfo;
import com.vellatra.cbinfo.global.observer.EventQueue;
import com.vellatra.cbinfo.global.observer.QueuedEvent;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.xml.DocumentCache;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProfileManager {

	private static final JdafLogger logger = new JdafLogger(ProfileManager.class);
	private static final String DEFAULT = "default";
	private static final String PROFILE = "profile";
	private static final String DISPLAYNAME = "displayname";
	private static final String NAME = "name";
	private static final String ISPUBLIC = "ispublic";
	private static final String PROFILES = "profiles";
	/**
	 * Maps a lowercased profile name to its Profile; getProfile looks names up trimmed and
	 * lowercased, while addProfile and the removal in getProfile lowercase without trimming.
	 */
	private Hashtable profiles = null;
	private static final long CHECK_INTERVAL_IN_MILLIS = 10 * 1000; // 10 seconds.

	/**
	 * Created lazily by getInstance, whose lock ensures only one instance is ever built.
	 */
	private static ProfileManager instance = null;
	/**
	 * Collects events queued by loadAndCache until getProfile hands them to the observer manager.
	 */
	private EventQueue eventQueue = new EventQueue();
	/**
	 * Per lowercased profile name, the combined debug string seen on the previous getProfile call
	 * for that name.
	 */
	private Hashtable lastDebugLevels = new Hashtable();

	private ProfileManager() {
		profiles = new Hashtable();
	}

	public static synchronized ProfileManager getInstance() throws Exception {
		if (instance == null) {
			instance = new ProfileManager();
		}
		return instance;
	}

	public synchronized void addProfile(String name, Profile profile) {
		profiles.put(name.toLowerCase(), profile);
	}

	private boolean isVerbose(JDAFParam param) {
		return param.getLocalBooleanValue("jdaf.verbose");
	}

	/**
	 * Compares canonical paths, so "." and ".." segments are resolved first: with reference
	 * /data/profile/profile.xml, the name /data/profile/../x.xml becomes /data/x.xml and fails.
	 * The trailing separator keeps /data/profileX/p.xml from matching the base /data/profile.
	 * Returns false when the reference has no parent folder.
	 */
	private static boolean isInFolderOf(String filename, String referenceFilename) throws IOException {
		File base = new File(referenceFilename).getAbsoluteFile().getParentFile();
		if (base == null)
			return false;
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return new File(filename).getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Always writes to the server log; the verbose logger is used only when jdaf.verbose is set.
	 */
	protected void println(String s) throws Exception {
		if (isVerbose(GlobalRessources.getInstance().getCBInfoParam())) {
			logger.verbose(s);
		}
		ServerLog.logInfo(this, null, s, "");
	}

	/**
	 * Throws on a null name and returns null when the profile is in neither folder; any other
	 * failure is rethrown wrapped with the profile name.
	 */
	public synchronized Profile getProfile(String profileName) throws Exception {
		Profile profile = null;
		if (profileName == null)
			throw new Exception("Profilename is missing");

		try {
			CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
			DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();

			// Joins both levels with ";", so a change in either one yields a different string, for
			// example "2;0" becoming "2;3".
			String mapserverDebugLevel = param.getLocalStringValue("cbinfo.mapserver.debug.level") + ";" + param.getLocalStringValue("cbinfo.mapserver.layer.debug.level");

			profile = (Profile) profiles.get(profileName.trim().toLowerCase());
			if (profile == null || profile.isRemoved()) { // Profile missing in memory
				// The name gets ".xml" and must resolve into the same folder as profile.xml, so a
				// name whose path parts lead elsewhere is not loaded.
				String filename = FileNames.getAbsProfileFilename(param, profileName + ".xml");
				if (isInFolderOf(filename, FileNames.getAbsProfileFilename(param, PROFILE + ".xml")) && new File(filename).exists()) // Profile is in the normal profile directory
					profile = loadAndCache(filename);
				else { // Profile missing in normal profile directory
					// Falls back to the modified-profile folder, with the same containment and
					// existence test.
					filename = FileNames.getAbsModifiedProfileFilename(param, profileName + ".xml");
					if (isInFolderOf(filename, FileNames.getAbsModifiedProfileFilename(param, PROFILE + ".xml")) && new File(filename).exists()) // Profile should be read from modifiedprofile folder
						profile = loadAndCache(filename);
					else // Profile not found
						return null;
				}
			} else { // Profile exist in memory
				long time = System.currentTimeMillis(); // Checking when profile was last checked.
				Object lastDebugLevel = lastDebugLevels.get(profileName.trim().toLowerCase());
				// Stays false the first time a name is seen, because nothing is stored for it yet,
				// so a first lookup never forces a rebuild.
				boolean debugChanged = lastDebugLevel != null && !lastDebugLevel.equals(mapserverDebugLevel);
				// Each cached profile is rechecked at most once per 10 seconds, or at once when the
				// debug level has changed. A check at 25000 ms after one at 12000 ms passes (15000 > 12000).
				if (time - CHECK_INTERVAL_IN_MILLIS > profile.getlastUpdateCheckTimestamp()
						|| debugChanged) { // Yes - more than X seconds since last check
					// The timestamp is set before the file check, so the next check waits a full
					// interval even when this one leads to a rebuild.
					profile.setlastUpdateCheckTimestamp(time);

					String fileName = profile.getFilename();
					// Two reasons for rebuilding the profile:
					// 1. The file is modified.
					// 2. An essential debug setting has changed. Currently only the map server debug level that makes a rebuilding neccessary.
					if (profile.isChanged(docCache) || debugChanged) {
						println("Profile '" + profileName + "' is changed.");
						// The old object is marked removed and dropped from the cache before
						// reloading. If the document cache returns no document, the removed object
						// is returned, and the next call sees it as removed and loads again from
						// disk.
						profile.remove();
						profiles.remove(profileName.toLowerCase());
						Document doc = docCache.getDocument(fileName); // Getting the document
						if (doc != null)
							profile = loadAndCache(fileName);// Reloading the profile
					}
				}
			}

			// Must be stored after the comparison above, or a debug change would never be
			// detected. Stored per profile, so every cached profile sees a change.
			lastDebugLevels.put(profileName.trim().toLowerCase(), mapserverDebugLevel);
			// Queued events run only after the cache is updated and while this method still holds
			// the lock.
			GlobalRessources.getInstance().getObserverManager().executeEventsInQueue(eventQueue);

			return profile;
		} catch (Exception e) {
			Exception e2 = new Exception("Error getting profile '" + profileName + "'. " + e, e);
			// Keeps the original stack trace on the wrapper.
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}

	/**
	 * Marks each profile removed before clearing, so code still holding one can see that through
	 * isRemoved.
	 */
	public synchronized void removeAll() throws Exception {
		if (profiles != null) {
			Collection c = profiles.values();
			Iterator iter = c.iterator();
			while (iter.hasNext()) {
				Profile p = (Profile) iter.next();
				if (p != null)
					p.remove();
			}
			profiles.clear();
		}
	}

	/**
	 * Caches under the name the built Profile reports, not under the file name passed in. The
	 * queued event is not fired here; it runs at the next getProfile.
	 */
	public Profile loadAndCache(String filename) throws Exception {
		GlobalRessources.Timer timer = new GlobalRessources.Timer();
		println("Rebuilding profile '" + filename + "'");
		Profile profile = new Profile(filename);
		profiles.remove(profile.getName().toLowerCase());
		profiles.put(profile.getName().toLowerCase(), profile);
		GlobalRessources gr = GlobalRessources.getInstance();
		EventInfo ei = new EventInfo(this, gr, filename, null);
		QueuedEvent qe = gr.getObserverManager().createQueuedEvent("profile.changed", ei);
		eventQueue.addEvent(qe);

		// Records the build time under the "profiles" group.
		GlobalRessources.getInstance().addLoadTime("profiles", profile.getName(), "", timer.elapsedInSeconds());
		return profile;
	}

	/**
	 * Returns an empty vector when no profiles file is configured and throws when a configured
	 * file is absent. Slots 0 to 4 of each array hold name, displayname, default, hidden and
	 * permissionlevel.
	 */
	public Vector<String[]> getProfileNames() throws Exception {
		String profilesFileName = FileNames.getAbsProfilesFilename(GlobalRessources.getInstance().getCBInfoParam());
		// A null name gives File(""), which does not exist, so the result is empty.
		File profilesFile = new File(profilesFileName == null ? "" : profilesFileName);
		if (profilesFileName != null && !profilesFileName.trim().equals("") && !profilesFile.exists())
			throw new Exception("Profiles XML file '" + profilesFileName + "' does not exist");

		Vector<String[]> v = new Vector<String[]>();

		if (profilesFile.exists()) {
			Document doc = GlobalRessources.getInstance().getDocumentCache().getDocument(profilesFileName);
			NodeList nl = XMLTools2.getNodeList(doc.getDocumentElement(), PROFILE);
			int l = nl.getLength();
			for (int i = 0; i < l; i++) {
				Node n = nl.item(i);
				String[] names = new String[6];
				names[0] = XMLTools2.getAttribute(n, NAME);
				names[1] = XMLTools2.getAttribute(n, DISPLAYNAME);
				names[2] = XMLTools2.getAttribute(n, DEFAULT);
				names[3] = XMLTools2.getAttribute(n, "hidden");
				names[4] = XMLTools2.getAttribute(n, "permissionlevel");
				v.add(names);
			}
			doc = null;
			nl = null;
		}
		return v;
	}

	/**
	 * Lists name and displayname for each entry, leaving one out only when StringUtil.isFalse
	 * accepts its ispublic value.
	 */
	public Vector getPublicizedProfileNames() throws Exception {
		String profilesFileName = FileNames.getAbsProfilesFilename(GlobalRessources.getInstance().getCBInfoParam());
		File profilesFile = new File(profilesFileName == null ? "" : profilesFileName);
		if (profilesFileName != null && !profilesFileName.trim().equals("") && !new File(profilesFileName).exists())
			throw new Exception("Profiles XML file '" + profilesFileName + "' does not exist");

		Vector v = new Vector();

		if (profilesFile.exists()) {
			Document doc = GlobalRessources.getInstance().getDocumentCache().getDocument(profilesFileName);
			NodeList nl = XMLTools2.getNodeList(doc.getDocumentElement(), PROFILE);
			int l = nl.getLength();
			for (int i = 0; i < l; i++) {
				Node n = nl.item(i);
				String isPublicStr = XMLTools2.getAttribute(n, ISPUBLIC);
				if (!StringUtil.isFalse(isPublicStr)) {
					String[] names = new String[2];
					names[0] = XMLTools2.getAttribute(n, NAME);
					names[1] = XMLTools2.getAttribute(n, DISPLAYNAME);
					v.add(names);
				}
			}
			doc = null;
			nl = null;
		}
		return v;
	}

	/**
	 * Returns the name of the first entry whose default attribute StringUtil.isTrue accepts, or
	 * null when there is none or no profiles file exists.
	 */
	public synchronized String getDefaultProfileName() throws Exception {
		String profilesFileName = FileNames.getAbsProfilesFilename(GlobalRessources.getInstance().getCBInfoParam());
		File profilesFile = new File(profilesFileName == null ? "" : profilesFileName);
		if (profilesFileName != null && !profilesFileName.trim().equals("") && !new File(profilesFileName).exists())
			throw new Exception("Profiles XML file '" + profilesFileName + "' does not exist");
		new Vector();

		if (profilesFile.exists()) {
			Document doc = GlobalRessources.getInstance().getDocumentCache().getDocument(profilesFileName);
			NodeList nl = XMLTools2.getNodeList(doc.getDocumentElement(), PROFILE);
			int l = nl.getLength();
			for (int i = 0; i < l; i++) {
				Node n = nl.item(i);
				String isDefault = XMLTools2.getAttribute(n, DEFAULT);
				String name = XMLTools2.getAttribute(n, NAME);
				if (StringUtil.isTrue(isDefault))
					return name;
			}
			doc = null;
			nl = null;
		}
		return null;
	}

}
