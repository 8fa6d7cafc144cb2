/*
 * Holds the overview map client settings: the datasource name, the resolutions string, a width and
 * height, and the spatial reference.
 */
package com.vellatra.cbinfo.request.server.profile;

public class ClientOverviewMap {
	String datasourceName=null;
	String resolutions=null;
	/**
	 * Width and height default to 150 by 103. The three-argument constructor keeps these defaults,
	 * while the four-argument one sets the size but leaves srs null.
	 */
	int width=150;
	int height=103;
	String srs=null;

	public ClientOverviewMap(String srs, String datasourceName, String resolutions) {
		super();		
		this.datasourceName = datasourceName;
		this.resolutions = resolutions;
		this.srs = srs;
	}

	public ClientOverviewMap(String datasourceName,String resolutions,int width,int height) {
		super();		
		this.datasourceName = datasourceName;
		this.resolutions = resolutions;
		this.width = width;
		this.height = height;
	}

	public String getDatasourceName() {
		return datasourceName;
	}

	public void setDatasourceName(String datasourceName) {
		this.datasourceName = datasourceName;
	}

	public String getResolutions() {
		return resolutions;
	}

	public void setResolutions(String resolutions) {
		this.resolutions = resolutions;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getSrs() {
		return srs;
	}

	public void setSrs(String srs) {
		this.srs = srs;
	}
}
