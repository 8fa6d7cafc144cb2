package com.vellatra.permissionserver.api;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the principal of the separate permission server (its client library is not
 * served by any registry, and the sign-in service itself is not rebuilt). It only carries what
 * the permission client hands over: an id, a name, the anonymous flag, and the permissions and
 * attributes, which are empty unless given, so a principal grants nothing by itself.
 */
public class PMPrincipal implements Principal {

	private String id = null;
	private String name = null;
	private boolean anonymous = false;
	private Set<String> permissions = new LinkedHashSet<String>();
	private Map<String, String> attributes = new HashMap<String, String>();

	public PMPrincipal(String id, String name, boolean anonymous) {
		this.id = id;
		this.name = name;
		this.anonymous = anonymous;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	/**
	 * The permission names, read-only.
	 */
	public Set<String> getPermissions() {
		return Collections.unmodifiableSet(permissions);
	}

	/**
	 * The attributes, read-only; never null.
	 */
	public Map<String, String> getAttributes() {
		return Collections.unmodifiableMap(attributes);
	}

	/**
	 * Null when the attribute is not set.
	 */
	public String getAttribute(String attribute) {
		return attributes.get(attribute);
	}
}
