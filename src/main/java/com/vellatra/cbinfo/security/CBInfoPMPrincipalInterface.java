/*
 * Contract shared by the principal classes: name and several id forms, anonymity, the permission
 * list and checks, named attributes, a SAML token, and conversion to a PCollection.
 */
package com.vellatra.cbinfo.security;

import com.vellatra.jdaf.pcollection.PCollection;

import java.util.List;

public interface CBInfoPMPrincipalInterface {

	String getName();

	boolean isAnonymous();

	List<String> getPermissions();

	void addPermissions(List<String> permissions);

	boolean hasPermission(String id);

	PCollection toPCol();

	void addSamlToken(String tokenString);

	PCollection getTokenPCol();

	String getId();

	String getLongId();

	String getShortId();

	String getAttribute(String attribute);
}
