/*
 * Writes log entries to a datasource before and/or after an operation, as configured by an XML log
 * node. The constructor resolves settings in layers: an optional template file, read recursively
 * into a parent DatasourceLog, otherwise global parameters, then attributes on the node itself. A
 * write checks the optional condition, maps the values through the parent chain's row mappers and
 * this one's, and executes the log command on the named datasource. Callers invoke writeBefore and
 * writeAfter, and each writes only when the log point names that phase.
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
       private static final String  LOGPOINT = "logpoint";
       public static final String   LOG_BEFORE = "before";
       public static final String   LOG_AFTER = "after";
       public static final String   LOG_BEFOREAFTER = "before-after";

    private String logDatasourceName = null;
    private String logCommandName  = "write";
    private Predicate condition = null;
    private String logPoint = LOG_AFTER;
    private String templateName = null;
    private RowMapper rowMapper = null;
    private DatasourceLog templateParent = null;
    private Datasource datasource= null;
    private Command command = null;

    public DatasourceLog(Node xmlConfig) throws Exception{
        this(xmlConfig, null);
    }

    /**
     * The templateChain vector is shared down the recursion and holds canonical template paths. If
     * a path reappears, a cycle is reported instead of recursing forever.
     */
    public DatasourceLog(Node xmlConfig, Vector<String> templateChain) throws Exception{
        if (templateChain == null){
            templateChain = new Vector<String>();
        }
        String conditionStr = null;
        this.templateName = XMLTools2.getAttribute(xmlConfig, TEMPLATE);
        if (this.templateName != null){
            // Canonical paths let two spellings of the same file be recognised as one entry in the
            // cycle check.
            this.templateName = new File(this.templateName).getCanonicalPath();
            if (!new File(this.templateName).exists())     {
                 throw new Exception("Logtemplate '"+this.templateName +"' does not exist.");
            }
            if (templateChain.contains(templateName)){
                throw new Exception("Cyclic logtemplate references detected in '"+templateName+"'.");
            }
            else{
                 templateChain.add(this.templateName);
            }
            Node templateConfig = GlobalRessources.getInstance().getDocumentCache().getDocumentMustExist(this.templateName);
            // The template's own log node is built with the same rules, so templates can
            // themselves reference templates.
            this.templateParent = new DatasourceLog( XMLTools2.getNode(templateConfig, LOG), templateChain);
            this.logDatasourceName = this.templateParent.getLogDatasourceName();
            this.logCommandName = this.templateParent.getLogCommandName();
            // With a template, conditionStr stays null unless this node has a condition attribute,
            // so the inherited predicate survives.
            this.condition = templateParent.condition;
            this.logPoint = this.templateParent.getLogPoint();
            this.rowMapper = this.templateParent.getRowMapper();
        }
        else{
            CBInfoParam p = GlobalRessources.getInstance().getCBInfoParam();
            this.logDatasourceName = p.getLocalStringValue("cbinfo.dslog.logdatasource");
            this.logCommandName    = p.getLocalStringValue("cbinfo.dslog.logcommand");
            conditionStr           =p.getLocalStringValue("cbinfo.dslog.condition");
            this.logPoint          = p.getLocalStringValue("cbinfo.dslog.logpoint");
        }
        
        // Node attributes override both template and global values. For example,
        // logcommand="insert" replaces an inherited "write".
        if (XMLTools2.getAttribute(xmlConfig, LOGDATASOURCE) !=null){
                this.logDatasourceName = XMLTools2.getAttribute(xmlConfig, LOGDATASOURCE);
        }
        if (XMLTools2.getAttribute(xmlConfig, LOGCOMMAND) !=null){
                this.logCommandName = XMLTools2.getAttribute(xmlConfig, LOGCOMMAND);
        }
        if (XMLTools2.getAttribute(xmlConfig, CONDITION) !=null){
                conditionStr = XMLTools2.getAttribute(xmlConfig,CONDITION);
        }
        if (conditionStr != null){
                this.condition= new Predicate(conditionStr);
        }
        if (XMLTools2.getAttribute(xmlConfig, LOGPOINT) != null){
            this.logPoint=XMLTools2.getAttribute(xmlConfig, LOGPOINT);
        }

        // A columns node replaces the inherited mapper for this level. Without one, the parent's
        // mapper stays in the field.
        Node columnsNode = XMLTools2.getNode(xmlConfig, COLUMNS);
        if (columnsNode != null){
            this.rowMapper = RowMapperXmlFactory.createRowMapper(columnsNode);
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

    public String getLogPoint() {
        return logPoint;
    }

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
     * Walks up the template chain first. The parent's mapped row, or null at the top, is passed
     * through this level's mapper in "from-datasource" mode. The result is null when no level has
     * a mapper.
     */
    private Row getMappedRow(ValueInterface inputValues) throws Exception{
        Row row = null;
        if (this.templateParent != null){
            row = this.templateParent.getMappedRow(inputValues);
        }
        if (this.rowMapper != null){
            if (row != null){
            row = this.rowMapper.getMappedRow(row,inputValues, "from-datasource");
            }
            else{
                row = this.rowMapper.getMappedRow(row,inputValues, "from-datasource");
            }
        }

        return row;
    }

    private void write(ValueInterface inputValues) throws Exception{
        // A missing condition means every call writes.
        if (this.condition == null || this.condition.evaluate(inputValues)){
           Row row = getMappedRow( inputValues);
           // The datasource is resolved by name through the global manager, because nothing in
           // this class assigns the command field.
           if (this.datasource == null || this.command == null){
              this.datasource= GlobalRessources.getInstance().getDatasourceManager().getDatasource(this.logDatasourceName);
           }
           this.datasource.execute(this.logCommandName, row);
        }
    }

    /**
     * The check is a case-insensitive substring match, so "before-after" (or "BEFORE") triggers
     * writes here.
     */
    public void writeBefore(ValueInterface inputValues) throws Exception{
      if (this.logPoint != null && this.logPoint.toLowerCase().contains(LOG_BEFORE)){
          write(inputValues);
      }
    }

    /**
     * The same substring rule means "before-after" also writes after. A null log point writes in
     * neither phase.
     */
    public void writeAfter(ValueInterface inputValues) throws Exception{
            if (this.logPoint != null && this.logPoint.toLowerCase().contains(LOG_AFTER)){
                write(inputValues);
            }
    }




}
