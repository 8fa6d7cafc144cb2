package com.vellatra.cbinfo.services;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;

public class WMSService extends Service {
	/**
	 * No configuration default exists for the profile; it stays null until setProfile() is called.
	 */
	private String profile = null;
	private boolean sessionRequired = false;
	private boolean showCopyRightText = false;
	private boolean showDynamicLayers = false;
	private boolean ignoreSRS = false;

	/**
	 * Reads the global parameters on every construction, so each new instance reflects the
	 * configuration current at that moment, and it throws if they cannot be obtained.
	 */
	public WMSService() throws Exception {
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		ignoreSRS = param.getLocalBooleanValue("cbinfo.wms.ignoresrs");
		sessionRequired = param.getLocalBooleanValue("cbinfo.wms.sessionrequired");
		showCopyRightText = param.getLocalBooleanValue("cbinfo.wms.showcopyrighttext");
		showDynamicLayers = param.getLocalBooleanValue("cbinfo.wms.showdynamiclayers");
	}


	public boolean isSessionRequired() {
		return sessionRequired;
	}


	public void setSessionRequired(boolean sessionRequired) {
		this.sessionRequired = sessionRequired;
	}


	public boolean isShowCopyRightText() {
		return showCopyRightText;
	}


	public void setShowCopyRightText(boolean showCopyRightText) {
		this.showCopyRightText = showCopyRightText;
	}
	public boolean isShowDynamicLayers() {
		return showDynamicLayers;
	}


	public void setShowDynamicLayers(boolean showDynamicLayers) {
		this.showDynamicLayers = showDynamicLayers;
	}


	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public boolean isIgnoreSRS() {
		return ignoreSRS;
	}

	public void setIgnoreSRS(boolean ignoreSRS) {
		this.ignoreSRS = ignoreSRS;
	}
}
