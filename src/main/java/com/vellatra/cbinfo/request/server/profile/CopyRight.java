package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.util.XMLTools2;

import org.w3c.dom.Node;

public class CopyRight {

	  private static final String OUTLINECOLOR = "outlinecolor";
	  private static final String COLOR = "color";
	  private static final String SIZE = "size";
	  private static final String NAME = "name";
	  private static final String POSITION = "position";
	  private static final String PERSISTENT = "persistent";
    
      private String copyRightAction = null;
      /**
       * The constructor always overwrites this, and a missing position element also resolves to
       * lower-left through getPosition.
       */
      private int copyRightPosition = COPYRIGHT_LOWERLEFT;
      private int fontSize = 10;
      private String fontName = "arial";
      private String fontColor = "0 0 0";
      /**
       * This stays "200 200 200" only when there is no font element; with a font element but no
       * outline color it becomes null.
       */
      private String outlineFontColor = "200 200 200";
      private boolean isPersistent = true;
      
      /**
       * These values are indexes into both placement arrays, so the array order must match them.
       */
      public static final int COPYRIGHT_UPPERLEFT = 0;
      public static final int COPYRIGHT_LOWERLEFT = 1;
      public static final int COPYRIGHT_UPPERRIGHT = 2;
      public static final int COPYRIGHT_LOWERRIGHT = 3;
      /**
       * Full names are tried before abbreviations, and an index means the same corner in both
       * arrays, e.g. "ur" and "upperright" both give 2.
       */
      public static final String[] COPYRIGHT_PLACEMENTS = { "upperleft", "lowerleft", "upperright", "lowerright" };
      public static final String[] ALT_COPYRIGHT_PLACEMENTS = { "ul", "ll", "ur", "lr" };

    
    /**
     * The persistent attribute's parsed value always overwrites the field default. A missing position
     * element gives the lower-left default; getPosition throws on unknown text.
     */
    public CopyRight(Node node) throws Exception {
    	
    	copyRightAction = XMLTools2.getNodeValue(node, "action");
    	isPersistent = XMLTools2.booleanValue(XMLTools2.getAttribute(node, PERSISTENT), false); 
    	copyRightPosition = getPosition(XMLTools2.getNodeValue(node, POSITION));
    	Node fontNode = XMLTools2.getNode(node, "font");
    	
      	if (fontNode != null) {
      		
    		String tempFontName = XMLTools2.getNodeValue(fontNode, NAME);
    		// An absent name element keeps "arial"; any name that is present passes the font
    		// check.
    		if (tempFontName != null) {
    			if (isMapServerFontName(tempFontName)) {
    				fontName = tempFontName;
    			} else {
    				throw new Exception(tempFontName + " is not a valid mapserver font name on this system");
    			}
			}
    		
    		String tempFontSize = XMLTools2.getNodeValue(fontNode, SIZE);
    		if (tempFontSize != null) {
    			try {
	    			// Text such as "10pt" makes parseInt fail, and the exception is replaced by
	    			// one that names the bad value; "-5" parses and is kept.
	    			fontSize = Integer.parseInt(tempFontSize);
    			} catch (Exception e) {
    				throw new Exception(tempFontSize + " is not a valid font size. Must be an integer");
    			}
			}
    		
    		// A missing or empty color resets the font to black, "0 0 0".
    		String tempColor = XMLTools2.getNodeValue(fontNode, COLOR);
    		if (tempColor != null && !"".equals(tempColor)) {
    			fontColor = tempColor;
    		} else {
    			// safe default
    			fontColor = "0 0 0";
    		}

    		// A missing or empty outline color gives null, so getOutlineFontColor can return null
    		// whenever a font node exists.
    		String tempOutlineColor = XMLTools2.getNodeValue(fontNode, OUTLINECOLOR);
    		if (tempOutlineColor != null && !"".equals(tempOutlineColor)) {
				outlineFontColor = tempOutlineColor;
			} else {
    			// no outline unless configured
	    		outlineFontColor = null;
    		}

    	}
  
    }


	private boolean isMapServerFontName(String s) {
		// every font name is accepted
		return true;

	}


	private int getPosition(String s) throws Exception {
    	
    	if (s == null) {
    		return COPYRIGHT_LOWERLEFT;
    	}
    	// Trimming and lowercasing let " UR " match "ur", giving 2.
    	s = s.trim().toLowerCase();
    	for (int i=0;i<COPYRIGHT_PLACEMENTS.length;i++) {
    		if (s.equals(COPYRIGHT_PLACEMENTS[i])) {
    			return i;
    		}
    	}
    	
    	for (int i=0;i<ALT_COPYRIGHT_PLACEMENTS.length;i++) {
    		if (s.equals(ALT_COPYRIGHT_PLACEMENTS[i])) {
    			return i;
    		}
    	}
    	
    	// The message shows the trimmed, lowercased text, so " Middle " is reported as "middle".
    	throw new Exception(s + " is not a valid copyright placement");
    	
	}


	public int getCopyRightPosition() {
		return copyRightPosition;
	}
    
    
    public String getFontColor() {
		return fontColor;
	}
    
    
    public String getOutlineFontColor() {
		return outlineFontColor;
	}
    
    
    public String getFontName() {
		return fontName;
	}
    
    public int getFontSize() {
		return fontSize;
	}
    
    
    public String getCopyRightAction() {
		return copyRightAction;
	}


	public boolean isPersistent() {
		return isPersistent;
	}
    
}
