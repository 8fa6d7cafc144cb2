/*
 * Pairs the main map settings with the overview map settings; both are set by the constructor and
 * can be replaced through the setters.
 */
package com.vellatra.cbinfo.request.server.profile;

public class ClientInfo {
	private ClientMap map=null;
	private ClientOverviewMap overviewMap=null;
	
	public ClientInfo(ClientMap map, ClientOverviewMap overviewMap) {
		super();
		this.map=map;
		this.overviewMap=overviewMap;
	}

	public ClientMap getMap() {
		return map;
	}

	public void setMap(ClientMap map) {
		this.map = map;
	}

	public ClientOverviewMap getOverviewMap() {
		return overviewMap;
	}

	public void setOverviewMap(ClientOverviewMap overviewMap) {
		this.overviewMap = overviewMap;
	}
}
