/*
 * Returns one profile's definition as formatted XML text. The profile name comes from the first
 * input column, and the profile's document is built through the shared document cache.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import org.w3c.dom.Document;

/**
 * Returns the profile definition for the specified profile.
 */

public class SystemProfile extends SystemRequest {
  public PCollection execute (final SimpleRequest req) throws Exception {
    ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
    String profile = req.getInput().toRow().column(0).toString();
    Profile p = pm.getProfile(profile);

    // Convert to document and return the result
    Document doc = p.getDocument(GlobalRessources.getInstance().getDocumentCache());
    // Only the profile node is extracted and formatted, so anything else in the document is left
    // out of the result.
    return new Column(SystemUtils.formatNode(XMLTools2.getNode(doc, "profile")));
  }
}
