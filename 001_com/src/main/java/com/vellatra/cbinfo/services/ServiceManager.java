/*
 * Keeps a case-insensitive table of WMS services built from two XML configuration files, the
 * profiles file and the services file, both read through the shared document cache. load() empties
 * the table, registers published profiles first and then explicit service entries, and records
 * each document's cache version. loadIfDirty() compares those recorded versions with the cache and
 * reloads only when something changed. Because later registrations replace earlier ones under the
 * same lowercased name, an entry in the services file overrides a published profile of the same
 * name. Every public method is synchronized on the instance, so a reload never interleaves with a
 * lookup.
 */
package com.vellatra.cbinfo.services;

import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.xml.DocumentCache;

import java.io.File;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceManager {

    private static final String WMSPUBLISH = "wmspublish";
    private static final String NAME = "name";
    private static final String PROFILE = "profile";
    private static final String IPADDR_REGEX = "ipaddr-regex";
    private static final String IGNORESRS = "ignoresrs";
    private static final String SESSIONREQUIRED = "sessionrequired";
    private static final String PASSWORD = "password";
    private static final String SHOWCOPYRIGHTTEXT = "showcopyrighttext";
    private static final String SHOWDYNAMICLAYERS = "showdynamiclayers";
    
	/**
	 * Cache versions of the two documents as of the last successful load; 0 until a load has
	 * recorded them, so the first loadIfDirty() that finds a cached document with another version
	 * triggers a load.
	 */
	private long servicesDocumentVersion = 0;
	private long profilesDocumentVersion = 0;

	// name(lowercased)->service
	private Hashtable services = null;

	public ServiceManager() {
		services = new Hashtable();
	}

	/**
	 * Drops every entry and starts from a fresh table; load() calls this first, so a reload never
	 * keeps services that vanished from the files.
	 */
	synchronized public void clear() {
		if (services != null) {
			services.clear();
		}
		services = new Hashtable();
	}

	/**
	 * Reloads when the cache flags either file as dirty, or when a file the cache found has a
	 * version different from the one recorded at the last load; a file the cache reports as not
	 * found is skipped in the version comparison.
	 */
	synchronized public void loadIfDirty() throws Exception {
        String servicesFileName = FileNames.getAbsServicesFilename(GlobalRessources.getInstance().getCBInfoParam());
        String profilesFileName = FileNames.getAbsProfilesFilename(GlobalRessources.getInstance().getCBInfoParam());
		DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();
		if (docCache.isDirty(servicesFileName) || docCache.isDirty(profilesFileName)) {
			load();
		} else {
			if (!docCache.isNotfound(servicesFileName) && docCache.getDocumentVersion(servicesFileName) != servicesDocumentVersion) {
				load();
			}
			else if (!docCache.isNotfound(profilesFileName) && docCache.getDocumentVersion(profilesFileName) != profilesDocumentVersion) {
				load();
			}
		}
	}

	/**
	 * Loads the services and profiles files registering their entries as WMS services
	 * 
	 * @throws Exception
	 */
	synchronized public void load() throws Exception {
		// If a later step throws, the table keeps only what was registered before the failure.
		clear();
		DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();
        String profilesFileName = FileNames.getAbsProfilesFilename(GlobalRessources.getInstance().getCBInfoParam());
		//load profiles
		if (profilesFileName != null && !profilesFileName.trim().equals("")) {
			if (!new File(profilesFileName).exists()) {
				throw new Exception("Profiles XML file '" + profilesFileName + "' does not exist");
			}
		}
		Document profilesDoc = docCache.getDocument(profilesFileName);
		// A null document registers nothing and leaves the recorded profiles version unchanged, so
		// loadIfDirty() keeps comparing against the old value.
		if (profilesDoc != null) {
			registerFromProfiles(profilesDoc);
			profilesDocumentVersion=docCache.getDocumentVersion(profilesFileName);
		}
        
        //load some services explicitely defined
        String servicesFileName = FileNames.getAbsServicesFilename(GlobalRessources.getInstance().getCBInfoParam());
        // Services are registered after profiles on purpose: register() replaces same-named
        // entries, so explicit service definitions win.
        Document servicesDoc = docCache.getDocument(servicesFileName);
        if (servicesDoc != null) {
            registerFromServices(servicesDoc);
            servicesDocumentVersion = docCache.getDocumentVersion(servicesFileName);
        }
	}



	/********************* HELPER METHODS **************************************/

	/**
	 * Registers the WMS services defined in the services configuration
	 * 
	 * @param servicesConfig
	 * @throws Exception
	 */
	synchronized public void registerFromServices(Node servicesConfig) throws Exception {
		// The predicate matches only the two exact spellings, so type="Wms" is not picked up.
		NodeList wmsNL = XMLTools2.getNodeList(servicesConfig, "//service[@type='wms' or @type='WMS']");
		for (int i = 0; wmsNL != null && i < wmsNL.getLength(); i++) {
			Node serviceNode = wmsNL.item(i);
			WMSService wmsService = new WMSService();

			//name
			String name = XMLTools2.getAttribute(serviceNode,NAME);
			// A missing name or profile aborts the whole load with an exception rather than
			// skipping the entry.
			if (name == null || name.equals("")) {
				throw new Exception("A name attribute is missing for a WMS service. " +
						"Please check all WMS entries in the services.xml file.");
			}
			wmsService.setName(name);

			//profile
			String profile = XMLTools2.getNodeValue(serviceNode, PROFILE);
			if (profile == null || profile.equals("")) {
				throw new Exception("No <profile> element is defined for servicename '"+name+".");
			}
			wmsService.setProfile(profile);
			
			//password
			String password = XMLTools2.getNodeValue(serviceNode, PASSWORD);
			// Each optional element is applied only when present and non-empty; otherwise the
			// default the WMSService constructor read from the global configuration stays in
			// effect.
			if (password != null && !password.equals("")) {
				wmsService.setPassword(password);
			}
			
			// ipaddrRegex
			String ipAddrRegex = XMLTools2.getNodeValue(serviceNode, IPADDR_REGEX);
			if (ipAddrRegex != null && !ipAddrRegex.equals("")) {
				wmsService.setIpAddrRegex(ipAddrRegex);
			}
			
			// ignoresrs
			String ignoreSRS = XMLTools2.getNodeValue(serviceNode, IGNORESRS);
			if (ignoreSRS != null && !ignoreSRS.equals("")) {
				wmsService.setIgnoreSRS(StringUtil.isTrue(ignoreSRS));
			}
			
			// sessionrequired
			String sessionRequired = XMLTools2.getNodeValue(serviceNode, SESSIONREQUIRED);
			if (sessionRequired != null && !sessionRequired.equals("")) {
				wmsService.setSessionRequired(StringUtil.isTrue(sessionRequired));
			}
			
			// showcopyrighttext
			String showCopyrightText = XMLTools2.getNodeValue(serviceNode, SHOWCOPYRIGHTTEXT);
			if (showCopyrightText != null && !showCopyrightText.equals("")) {
				wmsService.setShowCopyRightText(StringUtil.isTrue(showCopyrightText));
			}
			
			// showdynamiclayers
			String showDynamicLayers = XMLTools2.getNodeValue(serviceNode, SHOWDYNAMICLAYERS);
			if (showDynamicLayers != null && !showDynamicLayers.equals("")) {
				wmsService.setShowDynamicLayers(StringUtil.isTrue(showDynamicLayers));
			}
			
			register(name, wmsService);
		}
	}
	
	/**
	 * Registers the published profiles as WMS services
	 * 
	 * @param profilesConfig
	 * @throws Exception
	 */
	synchronized public void registerFromProfiles(Node profilesConfig) throws Exception {
		NodeList wmsNL = XMLTools2.getNodeList(profilesConfig, "//profile");
		for (int i = 0; wmsNL != null && i < wmsNL.getLength(); i++) {
			Node profileNode = wmsNL.item(i);
			// Both defaults come from the global configuration; wmsPublish can then be overridden
			// per profile by a non-empty wmspublish attribute, e.g. wmspublish="false" hides a
			// profile even when cbinfo.wms.publishprofiles is true.
			boolean wmsPublish = StringUtil.isTrue(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.publishprofiles"));
			boolean sessionRequired = StringUtil.isTrue(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.profiles.sessionrequired"));

			//wmspublish
			String wmsPublishValue = XMLTools2.getAttribute(profileNode, WMSPUBLISH);
			if (wmsPublishValue != null && !wmsPublishValue.equalsIgnoreCase("")) {
	            wmsPublish = StringUtil.isTrue(wmsPublishValue);
			}
			
			//register profiles as services
			if (wmsPublish) {
				WMSService wmsService = new WMSService();
				String name = XMLTools2.getAttribute(profileNode, NAME);
				// The profile's name serves as both the service name and the profile it renders,
				// and the session flag here replaces the cbinfo.wms.sessionrequired default set by
				// the constructor.
				wmsService.setName(name);			

				wmsService.setProfile(name);			
				wmsService.setSessionRequired(sessionRequired);			
				register(name, wmsService);
			}
		}
	}

	
	/**
	 * Registers a service, replacing any service already registered under the same name
	 * 
	 * @param name
	 * @param service
	 */
	synchronized public void register(String name, Service service) {
		// A null service is silently ignored; names differing only in case collide, e.g. "Roads"
		// then "ROADS" leaves only the second under key "roads".
		if (service != null) {
			if (getService(name) != null) {
				removeService(name);
			}
			services.put(name.toLowerCase(), service);
		}
	}

	/**
	 * Lookup is case-insensitive because the key is lowercased the same way register() stores it.
	 */
	synchronized public Service getService(String name) {
		if (services != null) {
			return (Service) services.get(name.toLowerCase());
		}
		return null;
	}

	synchronized public void removeService(String name) {
		if (services != null) {
			services.remove(name.toLowerCase());
		}
	}

}
