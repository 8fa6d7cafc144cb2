/*
 * Holds the main map client settings: the spatial reference string, the resolutions as one
 * unparsed string, and the default and maximum extents. All four come from the constructor and
 * stay mutable through the setters, and nothing is validated or parsed here.
 */
package com.vellatra.cbinfo.request.server.profile;

public class ClientMap {
	private String srs=null;
	private String resolutions=null;
	private Extent defaultExtent=null;
	private Extent maxExtent=null;

	public ClientMap(String srs, String resolutions, Extent defaultExtent, Extent maxExtent) {
		super();
		this.srs = srs;
		this.resolutions = resolutions;
		this.defaultExtent = defaultExtent;
		this.maxExtent = maxExtent;
	}

	public String getResolutions() {
		return resolutions;
	}

	public void setResolutions(String resolutions) {
		this.resolutions = resolutions;
	}

	public Extent getDefaultExtent() {
		return defaultExtent;
	}

	public void setDefaultExtent(Extent defaultExtent) {
		this.defaultExtent = defaultExtent;
	}

	public Extent getMaxExtent() {
		return maxExtent;
	}

	public void setMaxExtent(Extent maxExtent) {
		this.maxExtent = maxExtent;
	}

	public String getSrs() {
		return srs;
	}

	public void setSrs(String srs) {
		this.srs = srs;
	}
}
