/*
 * Holds one theme selector group: its name, display name, button type, expanded and selectable
 * flags, optional parent group, the ordered theme names and subgroup names it contains, and a
 * default theme. It is built from a name and display name or from an XML node read through JDOM;
 * addTheme and addThemeGroup fill the lists afterwards. getDefaultThemes uses the type to decide
 * which requested themes stay on: a checkbutton group keeps all of them, a radiobutton group
 * reduces its own members to one.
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

public class ThemeGroup {
	
	private static final String CHECKBUTTON = "checkbutton";
	private static final String RADIOBUTTON = "radiobutton";
	
	/**
	 * Integer codes for type; getTypeName maps them back to "checkbutton" and "radiobutton".
	 */
	public static final int CHECK_BUTTON  = 0;
	public static final int RADIO_BUTTON = 1;
	
	private String name = null;
	private String displayName = "";
	private String defaultTheme = null;
	private boolean expanded = true;
	private boolean selectable = false;
	private String parentgroup = null;
	
	private int type = CHECK_BUTTON;
	
	private Vector<String> themes = null;
	private Vector<String> themeGroups = null;
	
	@SuppressWarnings({"unchecked","rawtypes"})
	private ThemeGroup() {
		type = CHECK_BUTTON;
		themes = new Vector();
		themeGroups = new Vector();
	}
		
	public ThemeGroup(String name, String displayName) {
		this();
		this.name = name;
		this.displayName = displayName;
	}
	
	/**
	 * The type attribute is read case-insensitively and, when absent, stays checkbutton. expanded
	 * is true unless explicitly false, and a missing selectable falls back to
	 * cbinfo.themegroup.selectable. Any failure, including an invalid type, is rethrown as a
	 * ProfileException with code 1.
	 */
	public ThemeGroup(Node themeGroupNode) throws ProfileException {
		this();
		Element elem = XMLTools2.getJDOMElement(themeGroupNode);
		try {
			name = elem.getAttributeValue("name");
			name = makeGroupNameValid(name);
			displayName = elem.getAttributeValue("displayname");
			String typeStr = elem.getAttributeValue("type");
			if (typeStr != null) {
				if (typeStr.equalsIgnoreCase(RADIOBUTTON))
					type = RADIO_BUTTON;
				else {
					if (typeStr.equalsIgnoreCase(CHECKBUTTON))
						type = CHECK_BUTTON;
					else {
						throw new ProfileException("'" + typeStr + "' is not a valid themegroup type");
					}
				}
			}
			String expandedStr = elem.getAttributeValue("expanded");
			if (expandedStr != null)
				expanded = !StringUtil.isFalse(expandedStr);
			String selectableStr = elem.getAttributeValue("selectable");
			if(selectableStr != null) {
				selectable = StringUtil.isTrue(selectableStr);
			}else {
				selectable = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.themegroup.selectable");
			}
			
			parentgroup = elem.getAttributeValue("parentgroup");

		} catch (Exception e) {
			throw new ProfileException(e, 1);

		}
	}
	
	/**
	 * The name is added before the check, so it stays listed even when the exception is thrown.
	 * Only radiobutton groups reject a second default; in a checkbutton group the later default
	 * replaces the earlier one.
	 */
	public void addTheme(String name, boolean themeIsDefault) throws Exception {
		themes.add(name);		
		if (themeIsDefault) {
			if (defaultTheme != null && type == RADIO_BUTTON) {
				throw new Exception("Themegroup '" + this.name + "' already has a default theme");
			}
			defaultTheme = name;
		}
	}

	public void addThemeGroup(String name) {
		themeGroups.add(name);
	}
	
	public String getDefaultTheme() {
		return defaultTheme;
	}
	
	
	public int getType() {
		return type;
	}

	public String getTypeName() {
		switch (type) {
			case CHECK_BUTTON:
				return CHECKBUTTON;
			case RADIO_BUTTON:
				return RADIOBUTTON;
			default:
				return "unknown";
		}
	}
	
	public void setType(int i) {
		type = i;
	}
	
	public boolean hasSubgroups() {
		return themeGroups.size() > 0;
	}
	
	public Iterator getThemeGroups() {
		return themeGroups.iterator();
	}
	
	/**
	 * Reversing builds a new vector by inserting each theme at the front, so [a, b, c] yields c,
	 * b, a; forward order iterates the live list.
	 */
	public synchronized Iterator getThemes(boolean reverseOrder) throws Exception {
		Vector v = null;
		if(reverseOrder) {
			if(themes != null) {
				v =  new Vector(themes.size());
				Iterator iter = themes.iterator();
				while(iter.hasNext()) {
					v.insertElementAt(iter.next(), 0);
				}
				iter = null;
			} else {
				v = null;			
			}
		} else {
			v = themes;
		}
		
		if(v != null) {
			return v.iterator();
		} else {
			return null;
		}
	}

	public Iterator getThemes() throws Exception { 
		return getThemes(false);
	}

	@SuppressWarnings({"unchecked","rawtypes"})
	public Vector getDefaultThemes(Vector <String> layers) {
		if (type == CHECK_BUTTON) {
			return layers;
		} else { 
			Vector <String> temp = new Vector <String>();
			Iterator themeIter = themes.iterator();
			while (themeIter.hasNext()) {
				String themeName = (String) themeIter.next();
				ListIterator layerIter = layers.listIterator();
				while (layerIter.hasNext()) {
					String layer = (String) layerIter.next();
					if (layer != null && layer.equalsIgnoreCase(themeName)) {
						layerIter.remove();
						temp.add(layer);
					}
				}
			}
			switch (temp.size()) {
			case 0:
				layers.add (defaultTheme);
				break;
			case 1: // One theme in group
				layers.add(temp.firstElement());
				break;
			default:  // More than one theme in group
				layers.add(defaultTheme);				
			}
		}
		return layers;
	}

	
	
	public String getName() {
		return name;
	}
	
	public String getDisplayName() {
		// Only a null display name falls back to the name; an empty one is returned as is.
		return displayName != null ? displayName : getName();
	}
	
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
	
	public boolean isSelectable() {
		return selectable;
	}

	public String getParentGroup() {
		return parentgroup;
	}

    /**
     * "base.maps" becomes "base_maps"; null stays null.
     */
    public static String makeGroupNameValid(String name) {
        if(name == null) {
            return null;
        }
     // replace "." characters in the group name
        return name.replace('.', '_');
    }
}
