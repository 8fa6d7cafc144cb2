/*
 * Lists the kinds of tool, from menus and buttons to spacers, inputs, plugins and labels.
 */
package com.vellatra.cbinfo.request.server.profile;

public enum ToolType {
	MENU, MINIMENU, TOOLBAR, BUTTON, STATEBUTTON, TOGGLEBUTTON, CLICKBUTTON, TOOLSPACER, INPUT, THEMEACTION, PLUGIN, LABEL;
}
