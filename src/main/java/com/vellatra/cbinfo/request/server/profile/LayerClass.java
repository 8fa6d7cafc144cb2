/*
 * Reads one class entry of a layer: its name and expression come from child text, and its max and
 * min scale are parsed with Layer.getDouble, defaulting to SCALE_UNDEFINED.
 */
package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.request.pub.ProfileException;
import com.vellatra.cbinfo.util.XMLTools2;

import org.jdom.Element;
import org.w3c.dom.Node;

/**
 * Denne klasse indeholder en metode til at definere classes i et map-layer.
 * Special klasse i serie med Layer.
 */
public class LayerClass {
  private static final String MINSCALE = "minscale";
  private static final String MAXSCALE = "maxscale";
  private static final String EXPRESSION = "expression";
  private static final String NAME = "name";

  private String name = null;
  private String expression = null;
  private double maxscale = Layer.SCALE_UNDEFINED;
  private double minscale = Layer.SCALE_UNDEFINED;

  public LayerClass(Node classNode) throws Exception{

    Element elem = XMLTools2.getJDOMElement(classNode);

    try{
    name = elem.getChildText(NAME);
    expression = elem.getChildText(EXPRESSION);
    maxscale = Layer.getDouble(elem,MAXSCALE,maxscale,false);
    minscale = Layer.getDouble(elem,MINSCALE,minscale,false);
    } catch(Exception e){
      // Failures become ProfileException code 1 with the class name read so far, and Layer's
      // constructor wraps them again with the layer name.
      throw new ProfileException(e, "class name " + name,1);
    }

  }

  public String getName() {
    return name;
  }

  public String getExpression() {
    return expression;
  }

  public double getMaxscale() {
    return maxscale;
  }

  public double getMinscale(){
    return minscale;
  }
}
