package com.vellatra.cbinfo.services;

/**
 * A service published under a name, with an optional password and an optional regular expression
 * for the IP addresses allowed to use it.
 */
public abstract class Service {
	private String name = null;
	private String password = null;
	private String ipAddrRegex = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIpAddrRegex() {
		return ipAddrRegex;
	}

	public void setIpAddrRegex(String ipAddrRegex) {
		this.ipAddrRegex = ipAddrRegex;
	}
}
