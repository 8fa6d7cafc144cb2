/*
 * Builds and holds a registry of WMS service definitions, keyed by lower-cased name, from two XML
 * documents fetched through the shared DocumentCache. load runs in a fixed order: clear, then the
 * profiles document, then the services document. An entry from the services document therefore
 * replaces a profile-derived entry with the same name. loadIfDirty compares the cache's document
 * versions with the ones recorded by the last load and reloads only when something changed. Every
 * public method is synchronized on the instance, so a reload and a lookup never overlap.
 */
package com.vellatra.cbinfo.services;

import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.xml.DocumentCache;

import java.io.File;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceManager {
	private static final JdafLogger logger=new JdafLogger(ServiceManager.class);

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
	 * These fields hold the cache versions seen at the last successful load. They start at 0, so
	 * any cached version other than 0 counts as a change on the first loadIfDirty.
	 */
	private long servicesDocumentVersion = 0;
	private long profilesDocumentVersion = 0;

	private Hashtable services=null;

	public ServiceManager () {
		services=new Hashtable();
	}

	public synchronized void clear() {
		if (services!=null) {
			services.clear();
		}
		// Don't forget to reset the object - in case it is used again
		services=new Hashtable();
	}

	public synchronized void loadIfDirty() throws Exception {
		String servicesFileName = FileNames.getAbsServicesFilename( GlobalRessources.getInstance().getCBInfoParam());
		String profilesFileName = FileNames.getAbsProfilesFilename( GlobalRessources.getInstance().getCBInfoParam());
		DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();
		// A reload happens if either file is flagged dirty in the cache, or if a file that was
		// found now has a version other than the recorded one. A file marked not found only
		// triggers a reload through its dirty flag.
		if (docCache.isDirty(servicesFileName) || docCache.isDirty(profilesFileName)
				|| (!docCache.isNotfound(servicesFileName) && docCache.getDocumentVersion(servicesFileName)!=servicesDocumentVersion)
			|| (!docCache.isNotfound(profilesFileName) && docCache.getDocumentVersion(profilesFileName)!=profilesDocumentVersion)) {
			load();
		}
	}

	public synchronized void load() throws Exception {
		clear();
		DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();

		String profilesFileName = FileNames.getAbsProfilesFilename( GlobalRessources.getInstance().getCBInfoParam());
		// A missing profiles file aborts the load. The registry stays empty, because clear has
		// already run.
		if (profilesFileName!=null && !profilesFileName.trim().equals("") && !new File(profilesFileName).exists()) {
			throw new Exception ("Profiles XML file '"+profilesFileName+"' does not exist");
		}

		Document profilesDoc = docCache.getDocument(profilesFileName);
		if (profilesDoc!=null) {
			// The version is recorded only after registration succeeds. If registerFromProfiles
			// throws, loadIfDirty will try again on its next call.
			registerFromProfiles(profilesDoc);
			profilesDocumentVersion = docCache.getDocumentVersion(profilesFileName);
		}

		String servicesFileName = FileNames.getAbsServicesFilename( GlobalRessources.getInstance().getCBInfoParam());
		logger.info("Loading services from '"+servicesFileName+"'");
		// The services document is read after the profiles document, so its entries override
		// profile-derived services of the same name.
		Document servicesDoc = docCache.getDocument(servicesFileName);

		if (servicesDoc!=null) {
			registerFromServices(servicesDoc);
			servicesDocumentVersion = docCache.getDocumentVersion(servicesFileName);
		}
	}

	public synchronized void registerFromServices(Node servicesConfig) throws Exception {
		// At the moment a WMS services is the only parsed entry
		NodeList wmsNL=XMLTools2.getNodeList(servicesConfig, "//service[@type='wms' or @type='WMS']");
		// The XPath matches service elements of type wms or WMS at any depth in the document. A
		// null node list means the loop is skipped.
		for (int i=0;wmsNL!=null && i<wmsNL.getLength();i++) {

			Node serviceNode = wmsNL.item(i);
			WMSService wmsService = new WMSService();

			String name = XMLTools2.getAttribute(serviceNode, NAME);
			// A missing name or profile throws and stops the whole load. Services registered
			// before that point stay in the map.
			if (name==null || name.equals("")) {
				throw new Exception ("A name attribute is missing for a WMS service. "+
				"Please check all WMS entries in the services.xml file.");
			}
			wmsService.setName(name);

			String profile = XMLTools2.getNodeValue(serviceNode, PROFILE);
			if (profile==null || profile.equals("")) {
				throw new Exception ("No <profile> element is defined for servicename '"+name+".");
			}
			wmsService.setProfile(profile);
			String password = XMLTools2.getNodeValue(serviceNode, PASSWORD);
			if (password!=null && !password.equals("")) {
				wmsService.setPassword(password);
			}
			String ipAddrRegex = XMLTools2.getNodeValue(serviceNode, IPADDR_REGEX);
			if (ipAddrRegex!=null && !ipAddrRegex.equals("")) {
				wmsService.setIpAddrRegex(ipAddrRegex);
			}
			// Optional settings are applied only when the element is present and non-empty.
			// Otherwise the WMSService keeps its own default.
			String ignoreSRS = XMLTools2.getNodeValue(serviceNode, IGNORESRS);
			if (ignoreSRS!=null && !ignoreSRS.equals("")) {
				wmsService.setIgnoreSRS(StringUtil.isTrue(ignoreSRS));
			}
			String sessionRequired = XMLTools2.getNodeValue(serviceNode, SESSIONREQUIRED);
			if (sessionRequired!=null && !sessionRequired.equals("")) {
				wmsService.setSessionRequired(StringUtil.isTrue(sessionRequired));
			}
			String showCopyrightText = XMLTools2.getNodeValue(serviceNode, SHOWCOPYRIGHTTEXT);
			if (showCopyrightText!=null && !showCopyrightText.equals("")) {
				wmsService.setShowCopyRightText(StringUtil.isTrue(showCopyrightText));
			}
			String showDynamicLayers = XMLTools2.getNodeValue(serviceNode, SHOWDYNAMICLAYERS);
			if (showDynamicLayers!=null && !showDynamicLayers.equals("")) {
				wmsService.setShowDynamicLayers(StringUtil.isTrue(showDynamicLayers));
			}

			register(name, wmsService);

		}
	}

	public synchronized void registerFromProfiles(Node profilesConfig) throws Exception {
		NodeList wmsNL=XMLTools2.getNodeList(profilesConfig, "//profile");
		for (int i=0;wmsNL!=null && i<wmsNL.getLength();i++) {
			Node profileNode = wmsNL.item(i);

			// The global publish and session defaults are read once per profile. A profile's
			// wmspublish attribute then overrides the publish default; for example,
			// wmspublish="false" hides that profile even when cbinfo.wms.publishprofiles is true.
			boolean wmsPublish=StringUtil.isTrue(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.publishprofiles"));
			boolean sessionRequired = StringUtil.isTrue(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.profiles.sessionrequired"));

			String s=XMLTools2.getAttribute(profileNode, WMSPUBLISH);
			if (s!=null && !s.equalsIgnoreCase("")) {
				wmsPublish=StringUtil.isTrue(s);
			}

			if (wmsPublish) {
				WMSService wmsService = new WMSService();
				String name = XMLTools2.getAttribute(profileNode, NAME);
				wmsService.setName(name);
				// The profile's name attribute serves both as the service name and as the profile
				// the service points to.
				wmsService.setProfile(name);
				wmsService.setSessionRequired(sessionRequired);
				register(name, wmsService);
			}
		}
	}

	/**
	 * A null service is ignored. Otherwise any entry whose name differs only in letter case is
	 * dropped first, so registering "Roads" and then "ROADS" leaves one entry under "roads".
	 */
	public synchronized void register(String name, Service service) {
		if (service!=null) {
			if (getService(name)!=null) {
				removeService(name);
			}
			services.put(name.toLowerCase(), service);
		}
	}

	/**
	 * Lookup lower-cases the name, so it matches whatever letter case was used in register.
	 */
	public synchronized Service getService(String name) {
		if (services!=null) {
			return (Service)services.get(name.toLowerCase());
		}
		return null;
	}

	public synchronized void removeService(String name) {
		if (services!=null) {
			services.remove(name.toLowerCase());
		}
	}
}
