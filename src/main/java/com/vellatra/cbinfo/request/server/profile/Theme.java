/*
 * Both constructors pass no used-layer-name set; only the two-argument form passes groups, against
 * which the selector group name is checked.
 */
package com.vellatra.cbinfo.request.server.profile;

import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Wrapper for ProfileTheme
 */
public class Theme extends ProfileTheme {
    public Theme(Node themeNode, Vector<ThemeGroup> themeGroups) throws Exception {
        super(themeNode, themeGroups, null);
    }

    public Theme(Node themeNode) throws Exception {
        super(themeNode, null);
    }
}
