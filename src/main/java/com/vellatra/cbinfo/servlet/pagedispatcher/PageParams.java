/*
 * Holds named string expressions taken from a page definition's parameter elements, keyed by
 * lower-cased name. The document order is kept separately so modifyURLParam applies the
 * expressions in that order. Each expression comes from an input-expression child, otherwise from
 * the element's text, otherwise from its value attribute as a quoted literal.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PageParams {

  public static final String SESSION_VARIABLES = "session-variables";
  public static final String SESSION_VARIABLE = "session-variable";

  public static final String URL_PARAMETERS = "url-parameters";
  public static final String URL_PARAMETER = "url-parameter";
  public static final String INPUT_EXPRESSION = "input-expression";

  public static final String ATTR_NAME = "name";
  public static final String ATTR_VALUE = "value";

  public static final String HANDLER_INPUTTRANSFORMATION = "inputtransformation";
  public static final String HANDLER_OUTPUTTRANSFORMATION = "outputtransformation";
  public static final String HANDLER_TRANSFORMATION_ClASS_METHOD = "method";
  public static final String HANDLER_TRANSFORMATION_TYPE = "type";

  /**
   * A name that appears twice is listed twice in keys, while vars keeps only the later expression.
   */
  private Hashtable vars = null;
  private Vector keys = null;

  /**
   * session-variable elements are read only when no url-parameter elements were found.
   */
  public PageParams(Node node) throws Exception {
    // First look for variables treated as URL parameters
    getVars(node, URL_PARAMETER);

    if (vars == null || vars.size() == 0)
      getVars(node, SESSION_VARIABLE);
  }

  public PageParams(Node node, String paramElementName) throws Exception {
    getVars(node, paramElementName);
  }

  public Hashtable getExpressions() {
    return vars;
  }

  /**
   * Lower-cases the name to match how the keys were stored.
   */
  public StringExpression getExpression(String name) {
    return (StringExpression) vars.get(name.toLowerCase());
  }

  /**
   * Returns null for an unknown name instead of throwing.
   */
  public String evaluateExpression(String name, Row row) throws Exception {
    StringExpression expr = getExpression(name);

    if (expr == null)
      return null;

    return expr.evaluate(new RowAdapter(row));
  }

  /**
   * The row is taken from urlParam again for each key, after earlier keys have been set.
   */
  public void modifyURLParam(URLParam urlParam) throws Exception {
    for (int i = 0; keys != null && i < keys.size(); i++) {
      String key = (String) keys.get(i);

      StringExpression expr = (StringExpression) vars.get(key);

      if (expr != null) {
        urlParam.set(key, expr.evaluate(new RowAdapter(urlParam.toRow())));
      }
    }
  }

  /**
   * Replaces both collections on each call. A missing name attribute throws PageException code 4.
   */
  private void getVars(Node node, String paramElementName) throws Exception {
    vars = new Hashtable();
    keys = new Vector();

    NodeList nl = XMLTools2.getNodeList(node, paramElementName);

    if (nl != null) {
      for (int i = 0; i < nl.getLength(); i++) {
        Node varNode = nl.item(i);

        String varName = getAttribute(varNode, ATTR_NAME).trim();
        varName = varName.toLowerCase();

        Node inputExprNode = XMLTools2.getNode(varNode, INPUT_EXPRESSION);
        String inputExprString = null;
        StringExpression inputExpr = null;

        if (inputExprNode != null) {
          inputExprString = XMLTools2.getNodeValue(inputExprNode);
        } else {
          inputExprString = XMLTools2.getNodeValue(varNode);
        }

        if (inputExprString != null && !inputExprString.equals("")) {
          inputExpr = new StringExpression(inputExprString);
        } else {
          String value = getAttribute(varNode, ATTR_VALUE).trim();
          // The value is wrapped in double quotes to make a literal, so value abc becomes the
          // expression "abc"; a missing value attribute also throws.
          inputExpr = new StringExpression("\"" + value + "\"");
        }

        vars.put(varName, inputExpr);
        keys.add(varName);
      }
    }
  }

  private String getAttribute(Node node, String attributeName)
      throws PageException {
    return getAttribute(node, attributeName, false);
  }

  /**
   * With ignoreException set, a missing attribute gives "" instead of a PageException.
   */
  private String getAttribute(Node node, String attributeName,
      boolean ignoreException) throws PageException {
    try {
      return node.getAttributes().getNamedItem(attributeName).getNodeValue();
    } catch (Exception e) {
      if (!ignoreException)
        throw new PageException(
            "PageMapper.getAttribute: attribute not found >>" + attributeName
                + "<<", 4);
      else
        return "";
    }
  }
}
