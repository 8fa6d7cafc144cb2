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

  /**
   * Defaults when the node omits a value: lower-left corner, size 10, arial, text color 0 0 0 and
   * outline color 200 200 200.
   */
  private String copyRightAction = null;
  private int copyRightPosition=COPYRIGHT_LOWERLEFT;
  private int fontSize = 10;
  private String fontName = "arial";
  private String fontColor = "0 0 0";
  private String outlineFontColor = "200 200 200";
  private boolean isPersistent=true;
  
  public static final int COPYRIGHT_UPPERLEFT = 0;
  public static final int COPYRIGHT_LOWERLEFT = 1;
  public static final int COPYRIGHT_UPPERRIGHT = 2;
  public static final int COPYRIGHT_LOWERRIGHT = 3;
  public static final String[] COPYRIGHT_PLACEMENTS = {"upperleft","lowerleft","upperright","lowerright"};

  public static final String[] ALT_COPYRIGHT_PLACEMENTS = {"ul","ll","ur","lr"};


  public CopyRight(Node node) throws Exception{
    copyRightAction = XMLTools2.getNodeValue(node,"action");
    // A missing persistent attribute counts as true, because true is passed as the fallback.
    isPersistent = XMLTools2.booleanValue(XMLTools2.getAttribute(node,PERSISTENT),true);
    copyRightPosition = getPosition(XMLTools2.getNodeValue(node,POSITION));
  
    Node fontNode = XMLTools2.getNode(node,"font");
    if (fontNode != null){
      String tempFontName = XMLTools2.getNodeValue(fontNode,NAME);
      if (tempFontName != null) {
        if (!isMapServerFontName(tempFontName)) throw new Exception(tempFontName + " is not a valid mapserver font name on this system");
        fontName = tempFontName;
      }
      
      String tempFontSize = XMLTools2.getNodeValue(fontNode,SIZE);
      if (tempFontSize != null) {
        try{
          // Text that is not an integer, such as 10pt, is rethrown as an exception naming the
          // value.
          fontSize = Integer.parseInt(tempFontSize);
        }catch(Exception e){
          throw new Exception(tempFontSize + " is not a valid font size. Must be an integer");
        }
      }

      String tempColor = XMLTools2.getNodeValue(fontNode,COLOR);
      if (tempColor == null || "".equals(tempColor)) fontColor = "0 0 0";
      else fontColor = tempColor;

      String tempOutlineColor = XMLTools2.getNodeValue(fontNode,OUTLINECOLOR);
      // Unlike the text color, a missing or empty outline color becomes null; without a font
      // element the default 200 200 200 stays.
      if (tempOutlineColor == null || "".equals(tempOutlineColor)) outlineFontColor = null;
      else outlineFontColor = tempOutlineColor;
    }
  }
  
  private boolean isMapServerFontName(String s){
    // Every font name is accepted
    return true;
  }

  private int getPosition(String s)  throws Exception{
    if (s == null) return COPYRIGHT_LOWERLEFT;
    s = s.trim().toLowerCase();
    for (int i=0;i < COPYRIGHT_PLACEMENTS.length;i++){
      if (s.equals(COPYRIGHT_PLACEMENTS[i])) return i;
    }
    for (int i=0;i < ALT_COPYRIGHT_PLACEMENTS.length;i++){
      if (s.equals(ALT_COPYRIGHT_PLACEMENTS[i])) return i;
    }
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
  
  public String getCopyRightAction(){
    return copyRightAction;
  }
  
  public boolean isPersistent(){
    return isPersistent;
  }

}
