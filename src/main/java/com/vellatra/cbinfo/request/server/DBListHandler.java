/*
 * Serves the "getlist" operation. It reads a list name and an optional key from the input row and
 * finds the dblist element with that name in dblist.xml from the shared document cache. It then
 * hands that XML node, with the datasource manager, to DBList, which produces the returned
 * PCollection. Any other operation name throws.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.dblist.DBList;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 
 * This class returns the content of a DBList
 * 
 */
public class DBListHandler implements RequestHandlerInterface
{

    /**
     * 
     * @param sessionState
     * @param req
     * @param lastResult
     * @return PC
     * @throws Exception
     */
    @Override
    public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception
    {
        String operationName = req.getOperationName();
        if (operationName.equalsIgnoreCase("getlist"))
        {
            CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
            Row row = req.getInput().toRow();
            // Missing columns are tolerated, so absent "dblist" or "dblistkey" simply fall back to
            // the default.
            row.getMetadata().setIgnoreColumnNotExist(true);
            // A missing or empty list name or key becomes null.
            String listName = this.getValue(row,
                    "dblist",
                    null);
            String key = this.getValue(row,
                    "dblistkey",
                    null);
            // The file name is the configured cbinfo.config.dir plus "\dblist.xml".
            String dbListDocName = param.getLocalStringValue("cbinfo.config.dir") + "\\dblist.xml";
            Document dbListDoc = GlobalRessources.getInstance().getDocumentCache().getDocument(dbListDocName);
            // The name is quoted with toXPathLiteral before it goes into the XPath, so the
            // expression selects the dblist element whose name attribute equals it exactly.
            Node nodConfig = XMLTools2.getNode(dbListDoc,
                    "dblists/dblist[@name=" + toXPathLiteral(listName) + "]");

            DatasourceManager datasourceManager = GlobalRessources.getInstance().getDatasourceManager();
            DBList dbList = new DBList(datasourceManager, nodConfig);
            return dbList.getPC(key);
        }
        else throw new Exception("Unknown operation: " + operationName);
    }

    /**
     * Quotes a value as an XPath string literal so that quotes in it cannot alter the expression.
     */
    private static String toXPathLiteral(String value)
    {
        // Values with no single quote are wrapped in single quotes, for example abc gives 'abc'.
        if (value == null || value.indexOf('\'') < 0) return "'" + value + "'";
        // Values with a single quote but no double quote are wrapped in double quotes, for example
        // it's gives "it's".
        if (value.indexOf('"') < 0) return "\"" + value + "\"";
        // Values with both kinds are split at each single quote and rejoined with concat; for
        // example a'b"c gives concat('a',"'",'b"c').
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }

    /**
     * 
     * @param row
     * @param name
     * @param defaulting
     * @return String 
     */
    private String getValue(Row row, String name, String defaulting)
    {
        if (row.getMetadata().columnExist(name))
        {
            String result = row.column(name).toString();
            // An empty string is treated like null and yields the default.
            if (result == null || result.equals("")) return defaulting; else return result;
        }
        else return defaulting;
    }
}
