/*
 * Builds a logging configuration from an XML element and, on each call, writes one mapped row to a
 * named log datasource before and/or after another datasource runs. The constructor first takes
 * defaults from a referenced template file or from global parameters. A template is built
 * recursively into a chain of parent logs. Attributes on the element then override those defaults.
 * At write time the template parent maps first and this element's own row mapper maps the parent's
 * result. writeBefore and writeAfter only check the log point; write applies the global
 * suppression flag and the condition.
 */
package com.vellatra.cbinfo.datasource.log;

import com.vellatra.cbinfo.datasource.configuration.RowMapperXmlFactory;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.DatasourceLogging;
import com.vellatra.cbinfo.datasource.mapping.RowMapper;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.pcollection.Row;

import java.io.File;
import java.util.Vector;

import org.w3c.dom.Node;

public class DatasourceLog implements DatasourceLogging {
  private static final String TEMPLATE = "template";
  private static final String LOG = "log";
  private static final String LOGDATASOURCE = "logdatasource";
  private static final String LOGCOMMAND = "logcommand";
  private static final String CONDITION = "condition";
  private static final String COLUMNS = "columns";
  private static final String LOGPOINT = "logpoint";
  public static final String LOG_BEFORE = "before";
  public static final String LOG_AFTER = "after";
  public static final String LOG_BEFOREAFTER = "before-after";
  private String logDatasourceName = null;
  private String logCommandName = "write"; // default
                                           // command
                                           // is write
  private Predicate condition = null;
  private String logPoint = LOG_AFTER; // default is after execution
  private String templateName = null;
  private RowMapper rowMapper = null;
  /**
   * Log built from the template file; getMappedRow delegates to it before applying this element's
   * mapper.
   */
  private DatasourceLog templateParent = null;
  private Datasource datasource = null;
  private Command command = null;

  public DatasourceLog(Node xmlConfig) throws Exception {
    this(xmlConfig, null);
  }

  /**
   * templateChain holds the canonical paths of templates already entered, and the same Vector is
   * passed down the recursion, so every level sees all ancestors.
   */
  public DatasourceLog(Node xmlConfig, Vector<String> templateChain)
      throws Exception {

    if (templateChain == null) {
      templateChain = new Vector<String>();
    }

    String conditionStr = null;
    // if template is specified: search and use its attributes and column
    // mappings. Child values overwrite
    templateName = XMLTools2.getAttribute(xmlConfig, TEMPLATE);
    if (templateName != null) {
      // Resolving to a canonical path makes "dir/../t.xml" and "t.xml" the same key, both for the
      // cycle check and for the document cache lookup.
      templateName = new File(templateName).getCanonicalPath();

      if (!new File(templateName).exists()) {
        throw new Exception("Logtemplate '" + templateName
            + "' does not exist.");
      }

      // stop infinite loops
      if (templateChain.contains(templateName)) {
        // Example: A names template B and B names template A; the chain is [A, B] when A comes up
        // again, so the loop stops here instead of recursing forever.
        throw new Exception(
            "Cyclic logtemplate references detected in '" + templateName + "'.");
      }
      // Added before recursing so the nested constructor can detect a reference back to this
      // template.
      templateChain.add(templateName);

      // get template document
      Node templateConfig = GlobalRessources.getInstance().getDocumentCache()
          .getDocumentMustExist(templateName);

      // recursively get logDatasource from logtemplate
      this.templateParent =
          new DatasourceLog(XMLTools2.getNode(templateConfig, LOG),
              templateChain);

      // Inherit all values set in this classes constructor.
      this.logDatasourceName = this.templateParent.getLogDatasourceName();
      this.logCommandName = this.templateParent.getLogCommandName();
      // conditionStr stays null in this branch, so this inherited Predicate survives unless the
      // element sets its own condition attribute.
      this.condition = this.templateParent.condition;
      this.logPoint = this.templateParent.getLogPoint();
      this.rowMapper = this.templateParent.getRowMapper();

    } else {

      // if no template specified use global params
      CBInfoParam p = GlobalRessources.getInstance().getCBInfoParam();
      this.logDatasourceName =
          p.getLocalStringValue("cbinfo.dslog.logdatasource");
      this.logCommandName =
          p.getLocalStringValue("cbinfo.dslog.logcommand");
      // Kept as text and parsed once at the end, after a possible attribute override.
      conditionStr = p.getLocalStringValue("cbinfo.dslog.condition");
      this.logPoint = p.getLocalStringValue("cbinfo.dslog.logpoint");
    }

    // overwrite by datasource or global values

    // datasource to log to
    if (XMLTools2.getAttribute(xmlConfig, LOGDATASOURCE) != null) {
      this.logDatasourceName = XMLTools2.getAttribute(xmlConfig, LOGDATASOURCE);
    }

    // command to use in logdatasource
    if (XMLTools2.getAttribute(xmlConfig, LOGCOMMAND) != null) {
      this.logCommandName = XMLTools2.getAttribute(xmlConfig, LOGCOMMAND);
    }

    // filter on condition for logging
    if (XMLTools2.getAttribute(xmlConfig, CONDITION) != null) {
      conditionStr = XMLTools2.getAttribute(xmlConfig, CONDITION);
    }
    // Only a parsed string replaces the predicate; with neither global nor attribute condition,
    // any inherited predicate is kept.
    if (conditionStr != null) {
      condition = new Predicate(conditionStr);
    }

    // logpoint: logging point before or after datasource execution
    if (XMLTools2.getAttribute(xmlConfig, LOGPOINT) != null) {
      this.logPoint = XMLTools2.getAttribute(xmlConfig, LOGPOINT);
    }

    // create localized row mapper (only one rowmapper allowed in an element)
    Node columnsNode = XMLTools2.getNode(xmlConfig, "columns");
    if (columnsNode != null) {
      // A columns child replaces any row mapper inherited from the template.
      rowMapper = RowMapperXmlFactory.createRowMapper(columnsNode);
    }
  }

  public String getLogDatasourceName() {
    return logDatasourceName;
  }

  public void setLogDatasourceName(String logDatasourceName) {
    this.logDatasourceName = logDatasourceName;
  }

  public String getLogCommandName() {
    return logCommandName;
  }

  public Predicate getCondition() {
    return condition;
  }

  public void setCondition(Predicate condition) {
    this.condition = condition;
  }

  public void setLogCommandName(String logCommandName) {
    this.logCommandName = logCommandName;
  }

  /**
   * Get the point of time for execution of logging to datasource. @ return
   * "before" or "after"
   **/

  public String getLogPoint() {
    return logPoint;
  }

  /**
   * Set the point of time for execution of logging to datasource. @param
   * executionPoint String, either "before" or "after"
   **/
  public void setLogPoint(String executionPoint) {
    this.logPoint = executionPoint;
  }

  public String getTemplateName() {
    return templateName;
  }

  public void setTemplateName(String templateName) {
    this.templateName = templateName;
  }

  public RowMapper getRowMapper() {
    return rowMapper;
  }

  public void setRowMapper(RowMapper rowMapper) {
    this.rowMapper = rowMapper;
  }

  /**
   * Recursion runs from the root template down: the root maps with a null input row, so only
   * inputValues feed its expressions. Each child then maps the parent's output row. With no mapper
   * anywhere in the chain the result is null.
   */
  private Row getMappedRow(ValueInterface inputValues) throws Exception {
    Row row = null;
    if (this.templateParent != null) {
      row = this.templateParent.getMappedRow(inputValues);
    }

    if (rowMapper != null) {
      if (row != null) {
        row = rowMapper.getMappedRow(row, inputValues, "from-datasource");
      } else {
        row = rowMapper.getMappedRow(row, inputValues, "from-datasource");
      }
    }
    return row;
  }

  private void write(ValueInterface inputValues) throws Exception {
    // Suppression is checked first, so the condition is not evaluated while logging is suppressed.
    if (
    // don't log if logging is suppressed
        !GlobalRessources.getInstance().isSuppressLogging()
            &&
            // don't log if condition failed
            (condition == null || condition.evaluate(inputValues))) {

      Row row = getMappedRow(inputValues);

      // command is not assigned in this class, so this lookup by logDatasourceName runs on each
      // write.
      if (this.datasource == null || this.command == null) {
        datasource = GlobalRessources.getInstance().getDatasourceManager()
            .getDatasource(this.logDatasourceName);
      }

      datasource.execute(logCommandName, row);
    }
  }

  @Override
  public void writeBefore(ValueInterface inputValues) throws Exception {
    // The check uses contains on the lowercased value, so "before-after" matches both writeBefore
    // and writeAfter, and "BEFORE" also matches. A null log point never logs.
    if (logPoint != null && logPoint.toLowerCase().contains(LOG_BEFORE)) {
      write(inputValues);
    }

  }

  @Override
  public void writeAfter(ValueInterface inputValues) throws Exception {
    if (logPoint != null && logPoint.toLowerCase().contains(LOG_AFTER)) {
      write(inputValues);
    }

  }
}
