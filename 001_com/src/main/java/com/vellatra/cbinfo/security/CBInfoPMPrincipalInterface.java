/*
 * Contract for a user principal: identity strings, an anonymous flag, a permission list with a
 * membership check, named attributes, an optional SAML token, and conversion to PCollection form.
 */
package com.vellatra.cbinfo.security;

import com.vellatra.jdaf.pcollection.PCollection;

import java.util.List;

public interface CBInfoPMPrincipalInterface
{
	public String getName();
	public String getId();
	public String getShortId();
	public boolean isAnonymous();
	public String getAttribute(String attribute);
	public List<String> getPermissions();
	public void addPermissions(List<String> permissions);
	public boolean hasPermission(String id);
	public void addSamlToken(String tokenString);
	
	public PCollection toPCol();
	public PCollection getTokenPCol();
}
