/*
 * Keeps parsed profiles in an in-memory table, reloads them when their source changes, and reads
 * the profiles list file to name the available, public and default profiles. A single shared
 * instance is used. `getProfile` either returns a cached profile, rechecking it at most every ten
 * seconds, or loads it from the profile directory or the modified-profile directory.
 * `loadAndCache` queues a `profile.changed` event for each load. `getProfile` runs those queued
 * events after a successful lookup. The list methods read the profiles file through the document
 * cache on every call and keep none of it.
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
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Manager for profiles. Profiles are kept in memory, but reloaded if changed. */
public class ProfileManager{
    private static final JdafLogger logger=new JdafLogger(ProfileManager.class);
	  private static final String DEFAULT = "default";
    private static final String PROFILE="profile";
    private static final String DISPLAYNAME="displayname";
    private static final String NAME="name";
    private static final String ISPUBLIC="ispublic";
    private static final String PROFILES="profiles";
    
    /**
     * Maps a profile name to its parsed `Profile`; all access in this class goes through
     * synchronized methods.
     */
    private Hashtable profiles = null;  // profiles are cache in memory

    private static final long CHECK_INTERVAL_IN_MILLIS = 10000; // Check every 10 sec. If profile changed, reload.

    /**
     * Created lazily by `getInstance`, which is synchronized so that only one instance can be
     * created.
     */
    private static ProfileManager instance = null;

    /**
     * Collects `profile.changed` events from `loadAndCache` until `getProfile` executes them at
     * the end of a successful call.
     */
    private EventQueue eventQueue = new EventQueue();
    
    /**
     * Combined mapserver debug levels seen on the last successful `getProfile`; a difference
     * forces cached profiles to reload.
     */
    private String lastDebugLevel="";

    private ProfileManager() {
        this.profiles = new Hashtable();
    }
		
    /** Instance of the profile manager, created on first call. */
    public static synchronized ProfileManager getInstance() throws Exception
    {
        if(instance == null){
           instance = new ProfileManager();
        }
    	return instance;
    }
    
    /** Adds a profile */
    public synchronized void addProfile(String name, Profile profile){
        profiles.put(name, profile);
    }

/**************************************************************************************/

    /** Is verbose-mode enabled?
    */
	private boolean isVerbose(JDAFParam param){
        return param.getLocalBooleanValue("jdaf.verbose");    
	}
    
/**************************************************************************************/

    /** Print a string. If verbose-mode is selected. */
    protected void println(String s) throws Exception{

        JDAFParam param=GlobalRessources.getInstance().getCBInfoParam();
        if(isVerbose(param)) logger.info(s);
        
        // print always in server log 
        ServerLog.logInfo(this,null,s,"");
    }
    
/**************************************************************************************/

    /** Get a profile by name. If first call - create profile. Named profile.xml must exist in profile directory
     * or in the modified profile directory. Otherwise return null.
     * Also maintains eventqueue.
     * @param profileName Name of the profile
     */
    public synchronized Profile getProfile(String profileName) throws Exception {
        
        Profile profile = null;

		if(profileName == null){
			throw new Exception("Profilename is missing");
		}
        
        try{
            
            CBInfoParam param=GlobalRessources.getInstance().getCBInfoParam();

            DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();

            String mapserverDebugLevel=param.getLocalStringValue("cbinfo.mapserver.debug.level");
            // Both levels are joined with ';', for example "2;0". Changing either one changes the
            // key, and the key is never empty.
            mapserverDebugLevel=mapserverDebugLevel+";"+param.getLocalStringValue("cbinfo.mapserver.layer.debug.level");
        
            // Lookups are case- and whitespace-insensitive; a profile flagged as removed is
            // treated like a cache miss and reloaded from disk.
            profile = (Profile) this.profiles.get(profileName.trim().toLowerCase());
            
            if ((profile!=null) && !profile.isRemoved()) {
                
                // The file is checked only when more than 10 s have passed since the last check,
                // so a check at 100000 ms skips calls up to 110000 ms and rechecks at 110001.
                long time = System.currentTimeMillis();
                
                // reload profile if changed
                if (time - CHECK_INTERVAL_IN_MILLIS > profile.getlastUpdateCheckTimestamp()
                        || !(lastDebugLevel.equals(mapserverDebugLevel))){

                    // The timestamp is set before checking, so the next check waits a full
                    // interval even when this one finds nothing changed.
                    profile.setlastUpdateCheckTimestamp(time);
                    
                    String fileName = profile.getFilename();
                    if(profile.isChanged(docCache)||!(lastDebugLevel.equals(mapserverDebugLevel))){
                        println("Profile '" + profileName + "' is changed.");
                        
                             // remove old profile from cache
                        profile.remove();
                        // The stale object is marked removed and dropped from the table before the
                        // reload, so the reload has to succeed for this name to be cached again.
                        profiles.remove(profileName);
                        Document doc=docCache.getDocument(fileName);
                        if(doc!=null){
                            profile = loadAndCache(fileName);
                        }
                    }
                }

            } else {
                
                // Profile is not in cache - try to reload
                
                String filename = FileNames.getAbsProfileFilename(param,profileName+".xml");

                // The plain profile directory wins; the modified-profile directory is tried only
                // when no file exists there.
                if (new File(filename).exists()) {
                    profile = loadAndCache(filename);
                }else{
                    // try to load modified version
                    filename = FileNames.getAbsModifiedProfileFilename(param,profileName+".xml");
                    if (!new File(filename).exists()) {
                        // A profile found in neither directory yields null rather than an
                        // exception, and queued events are not run on this path.
                        return null;
                    }
                    profile = loadAndCache(filename);                    
                }
            }
            // The debug level is recorded only after the lookup succeeds, so a failed reload
            // compares against the old level again next time.
            lastDebugLevel=mapserverDebugLevel;
            // Execute observer events, that may have been added, when doing these actions
            GlobalRessources.getInstance().getObserverManager().executeEventsInQueue(eventQueue);
    	}catch(Exception e){
            // Any failure is rethrown with the profile name, and the cause's stack trace is copied
            // so the trace points at where the error arose.
            Exception e2 = new Exception("Error getting profile '" + profileName + "'. "+ e, e); 
            e2.setStackTrace(e.getStackTrace()); // for correct profile line#
    		throw e2;
    	}
        return profile;
    }
	
    /** Remove all profiles from the server */
	public synchronized void removeAll() throws Exception {
		// Each profile is told to remove itself before the table is emptied, so objects still held
		// elsewhere report `isRemoved`.
		if(profiles!=null){
			Collection c = profiles.values();
			Iterator iter = c.iterator();
			while(iter.hasNext()){
				Profile p = (Profile) iter.next();
                if(p!=null) p.remove();
			}
			profiles.clear();
		}
	}
	
    /** Reload and cache the profile. Adds a profile changed event to the event queue.
    */
    private Profile loadAndCache(String filename) throws Exception {

            // Called only from `getProfile`, which holds the lock while the table and event queue
            // are changed.
            GlobalRessources.Timer timer = new GlobalRessources.Timer();

            println("Rebuilding profile '"+filename+"'");
            Profile profile=new Profile(filename);
            // The key comes from the loaded profile's own name, not from the name passed to
            // `getProfile`.
            profiles.remove(profile.getName());
            profiles.put(profile.getName(), profile);
            GlobalRessources gr = GlobalRessources.getInstance();
            EventInfo ei = new EventInfo(this,gr,filename, null);
            QueuedEvent qe = gr.getObserverManager().createQueuedEvent("profile.changed",ei);
            // The event is only queued here; it runs when `getProfile` executes the queue.
            eventQueue.addEvent(qe);
            // The load time is recorded in seconds under the "profiles" category.
            GlobalRessources.getInstance().addLoadTime("profiles",profile.getName(),"",timer.elapsedInSeconds());
            return profile;

    }

    /** Get all names of the existing profiles. The array written to is {profilename, displayname}
     */
	public Vector getProfileNames() throws Exception{
        
        // Returns one {name, displayname} pair per `profile` element in the profiles file, in
        // document order.
        String profilesFileName = FileNames.getAbsProfilesFilename(GlobalRessources.getInstance().getCBInfoParam());
        File profilesFile=new File(profilesFileName == null ? "" : profilesFileName);

        // A blank or unset file name is allowed and gives an empty list; only a named file that is
        // missing is an error.
        if(profilesFileName == null || profilesFileName.trim().equals("")
                || profilesFile.exists()){
        } else {
            throw new Exception("Profiles XML file '" + profilesFileName + "' does not exist");
        }

        Vector v = new Vector();
        
        // The document comes from the shared cache, so repeated calls do not reparse an unchanged
        // file.
        if(profilesFile.exists()){
            DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();
            Document doc = docCache.getDocument(profilesFileName);
            NodeList nl = XMLTools2.getNodeList(doc.getDocumentElement(), PROFILE);
            int l = nl.getLength();
            for(int i=0;i<l;i++){
                Node n = nl.item(i);
                String[] names = new String[2];
                names[0] = XMLTools2.getAttribute(n, NAME);
                names[1] = XMLTools2.getAttribute(n, DISPLAYNAME);
                v.add(names);
            }
            doc = null;
            nl = null;
        }    
        return v;
	}

    /** Get all names of public profiles
     */
    public Vector getPublicizedProfileNames() throws Exception{
        
        // Same file checks as `getProfileNames`, but `profile` elements are filtered by their
        // `ispublic` attribute.
        String profilesFileName = FileNames.getAbsProfilesFilename(GlobalRessources.getInstance().getCBInfoParam());
        File profilesFile = new File(profilesFileName);
        if(profilesFileName == null || profilesFileName.trim().equals("")
              || (new File(profilesFileName)).exists()){
            // OK.
        }else {
           throw new Exception("Profiles XML file '" + profilesFileName + "' does not exist");
        }
        
        Vector v = new Vector();
        if(profilesFile.exists()){
            DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();
            Document doc = docCache.getDocument(profilesFileName);
            NodeList nl = XMLTools2.getNodeList(doc.getDocumentElement(), PROFILE);
            int l = nl.getLength();
            for(int i=0;i<l;i++){
                Node n = nl.item(i);
                String isPublicStr = XMLTools2.getAttribute(n, ISPUBLIC);
                // An entry is kept unless `StringUtil.isFalse` accepts its `ispublic` value.
                if(!StringUtil.isFalse(isPublicStr)){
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

    /** Get name of the default profile. */
    public synchronized String getDefaultProfileName() throws Exception {
        // Returns the name of the first `profile` element whose `default` attribute
        // `StringUtil.isTrue` accepts.
        String profilesFileName = FileNames.getAbsProfilesFilename(GlobalRessources.getInstance().getCBInfoParam());
        File profilesFile = new File(profilesFileName);
        if(profilesFileName == null || profilesFileName.trim().equals("")
              || (new File(profilesFileName)).exists()){
            // OK.
        }else {
           throw new Exception("Profiles XML file '" + profilesFileName + "' does not exist");
        }
        
        Vector v = new Vector();
        if(profilesFile.exists()){
            DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();
            Document doc = docCache.getDocument(profilesFileName);
            NodeList nl = XMLTools2.getNodeList(doc.getDocumentElement(), PROFILE);
            int l = nl.getLength();
            for(int i=0;i<l;i++){
                Node n = nl.item(i);
                String isDefault = XMLTools2.getAttribute(n, DEFAULT);
                String name=XMLTools2.getAttribute(n, NAME);
                
                if(StringUtil.isTrue(isDefault)){
                    return name;
                }    
            }
            doc=null;
            nl=null;
        }  
        // Reached when no entry is marked default or the profiles file does not exist.
        return null;        
    }    
}
