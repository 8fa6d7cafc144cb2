/*
 * Holds a named group of theme names, read from a themegroup element's attributes or built from a
 * name and display name. Callers add names with addTheme, which also records the group's default
 * theme. They read the names back with getThemes, or pass a list of active names to
 * getDefaultThemes. The type, checkbutton or radiobutton, decides whether several defaults are
 * allowed and whether getDefaultThemes narrows the list to one of the group's themes.
 */
package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.pub.ProfileException;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

import org.jdom.Element;
import org.w3c.dom.Node;

/**
 * Representations of groups of themes.
 */
public class ThemeGroup {
	private static final String EXPANDED = "expanded";
	private static final String CHECKBUTTON = "checkbutton";
	private static final String RADIOBUTTON = "radiobutton";
	private static final String TYPE = "type";
	private static final String DISPLAYNAME = "displayname";
	private static final String NAME = "name";
	private	static final String SELECTABLE = "selectable";
	
	public static final int	CHECK_BUTTON = 0;
	public static final int RADIO_BUTTON = 1;
	
	private String name = null;
	private String displayName = "";
	/**
	 * Theme names as Strings, in the order addTheme received them; repeated names are kept.
	 */
	private Vector themes = null;
	private String defaultTheme = null;
	private boolean expanded = true; 
	private boolean selectable = false; 
	private int type = CHECK_BUTTON;
	   
	public ThemeGroup(String name, String displayName) {
	    this.name = name;
	    this.displayName = displayName;
	    this.type = CHECK_BUTTON;
	    themes = new Vector();		
	}

	public ThemeGroup(Node themeGroupNode) throws ProfileException {
		Element elem = XMLTools2.getJDOMElement(themeGroupNode);
		try {
		    name = elem.getAttributeValue(NAME);
		    displayName = elem.getAttributeValue(DISPLAYNAME);
		    String typeStr = elem.getAttributeValue(TYPE);
			// The type attribute is matched ignoring case; a missing one means checkbutton, and an
			// unknown one throws, which the catch below wraps as a ProfileException with code 1.
			if (typeStr != null) {
			    if (typeStr.equalsIgnoreCase(RADIOBUTTON)) {
			        type = RADIO_BUTTON;
			    } else if (typeStr.equalsIgnoreCase(CHECKBUTTON)) {
			        type = CHECK_BUTTON;
			    } else {
			        throw new ProfileException(typeStr + " is not a valid themegroup type");
			    }
			} else {
			    type = CHECK_BUTTON;
			}
			String expandedStr = elem.getAttributeValue(EXPANDED);
			if (expandedStr != null) {
			    // Only a value that StringUtil.isFalse accepts turns expansion off; any other
			    // value, or no attribute, leaves it true.
			    expanded = !StringUtil.isFalse(expandedStr);
			}

			String selectableStr = elem.getAttributeValue(SELECTABLE);
			if (selectableStr != null) {
			    selectable = StringUtil.isTrue(selectableStr);
			} else {
			    // Not defined - get default value...
			    selectable = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue(
			            "cbinfo.themegroup.selectable");
			}

			themes = new Vector();
		} catch (Exception e) {
		    throw new ProfileException(e, 1);
		}
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
	    return displayName;
	}
	
	public void addTheme(String name, boolean themeIsDefault) throws Exception {
	    // The name is added before the default check, so it stays in the list even when a second
	    // default throws. Only radio groups reject a second default; in a check group the last
	    // default wins.
	    themes.add(name);
	    if (themeIsDefault) {
	        if ((defaultTheme != null) && (type == RADIO_BUTTON)) {
	            throw new Exception("Themegroup " + this.name + " already has a default group");
	        }
	        defaultTheme = name;
	    }
	}

	public String getDefaultTheme() {
	    return defaultTheme;
	}

	public int getType() {
	    return type;
	}
	
	public String getTypeName() {
		switch (type) {
		case 0: return CHECKBUTTON;
		case 1: return RADIOBUTTON;
		default: return "unknown";
		}
	}
	
	public void setType(int themeType) {
	    type = themeType;
	}
	
	public 	synchronized Iterator getThemes(boolean reverseOrder) throws Exception {
	    Vector v = null;
	    // Reversal copies into a new Vector by inserting each name at the front, so [a, b, c]
	    // yields c, b, a; the forward case iterates the live vector.
	    if (reverseOrder) {
	        if (themes != null) {
	            v = new Vector(themes.size());
	            Iterator iter = themes.iterator();
	            while (iter.hasNext()) {
	                v.insertElementAt(iter.next(),0);
	            }
	            iter = null;
	        }
	    } else {
	        v = themes;
	    }
		if (v != null) {
			return v.iterator();
		}
		return null;
	}
	
	public 	Iterator getThemes() throws Exception {
		return getThemes(false);
 	}
	
	/*
	 * For a radiobutton group, returns the layers with this group's themes removed
	 * plus exactly one theme of this group. A checkbutton group returns layers unchanged.
	 */
	public Vector getDefaultThemes(Vector layers) {
		if (type == CHECK_BUTTON) return layers;
		Vector temp = new Vector();
		Iterator themeIter = themes.iterator();
		while (themeIter.hasNext()) {
			String theme = (String)themeIter.next();
			ListIterator layerIter = layers.listIterator();
			while (layerIter.hasNext()) {
				String layer = (String)layerIter.next();
				// Entries are matched ignoring case, and each hit is moved from layers into temp,
				// so none of this group's themes remain in layers.
				if (layer!= null && layer.equalsIgnoreCase(theme)) {
					layerIter.remove();
					temp.add(layer);
				}
			}
		}
		// One hit is put back; none or several are replaced by defaultTheme, which is null if no
		// default was added. For example, layers [roads, A, B] in a radio group holding a and b
		// becomes [roads, default].
		switch (temp.size()) {
		case 0: 
		    layers.add(defaultTheme); 
		    break;
		case 1: 
		    layers.add(temp.firstElement()); 
		    break;
		default: layers.add(defaultTheme);
		}
		return layers;
	}

	/*
	 * @return true if this theme group should be displayed as expanded by default
	 */
	public boolean isExpanded() {
	    return expanded;
	}
	
	/*
	 * @return true if this theme group should be displayed as selectable by default
	 */
	public boolean isSelectable() {
	    return selectable;
	}

}
