package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.user.UserDataManager;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.xml.TextReplacerInterface;

/**
 * Expands [datasource:name.command] tokens with the datasource's response, then passes the text to
 * the next replacer, if any.
 */
public class DatasourceReplacer implements TextReplacerInterface {
    private static final JdafLogger logger = new JdafLogger(DatasourceReplacer.class);

    private DatasourceManager dm = null;
    private TextReplacerInterface next = null;

    public DatasourceReplacer(DatasourceManager dm) {
        this.dm = dm;
    }

    public DatasourceReplacer(DatasourceManager dm, TextReplacerInterface next) {
        this(dm);
        this.next = next;
    }

    /**
     * Replaces datasource statements:
     * [datasource:datasourcename.command]
     * in text to current value as specified by the datasource and command.
     *
     * @param oldText input text with datasource statements
     * @return datasourcetext if any. If not or if text==null, the method always returns the parameter text.
     */
    @Override
    public String replace(String oldText, String source) throws Exception {
        if (oldText == null) {
            return null;
        }
        String text = oldText;
        int from = 0;
        // At most 10 tokens are handled per call, and any further ones are left as is. The search
        // restarts after the last token left in place, so a token inside a response is expanded too.
        for (int i = 0; i < 10; i++) {
            int start = text.indexOf("[datasource:", from);
            int stop = text.indexOf("]", start);
            if ((start < 0) || (stop < 0)) {
                break;
            }

            // 12 is the length of "[datasource:".
            String datasourceText = text.substring(start + 12, stop);
            // The command is taken after the last dot, so datasource names may contain dots. With
            // no dot, or a leading dot, the token stays in place and the search goes on after it.
            int pos = datasourceText.lastIndexOf(".");
            if (pos > 0) {
                String datasource = datasourceText.substring(0, pos);
                String command = datasourceText.substring(pos + 1);
                datasource = datasource.trim();
                command = command.trim();
                Datasource ds = null;

                // USERANALYSIS
                GlobalRessources.getInstance().getUserDataManager();
                // User datasources are resolved through that user's own datasource manager.
                if (UserDataManager.isUserDatasource(datasource)) {
                    String userShortId = GlobalRessources.getInstance().getUserDataManager().getUserIdByDatasourceName(datasource);
                    ds = GlobalRessources.getInstance().getUserDataManager().getUserData(userShortId).getDatasourceManager().getDatasource(datasource);
                } else {
                    ds = dm.getDatasource(datasource);
                }

                if (ds == null) {

                    throw new Exception("Datasource '" + datasource + "' not found");
                }

                Command c = ds.getCommand(command);

                // For an unsupported command, the token is removed from the text and a warning is
                // logged.
                if (c == null) {
                    logger.warn("Datasource '" + ds.getName() + "' does not support the '" + command + "' command. Buildlayer rendering is used if possible.");
                    text = text.substring(0, start) + text.substring(stop + 1);
                } else {

                    Endpoint endpoint = ds.getEndpoint();
                    Object context = ds.getContext();
                    Connection con = endpoint.createConnection();
                    String connectionString;
                    try {
                        connectionString = (String) con.execute(c, context, null);
                    } finally {
                        con.close();
                    }
                    // connectionString contains the response from the datasource
                    text = text.substring(0, start) + connectionString + text.substring(stop + 1);
                }
            } else {
                from = stop + 1;
            }
        }

        if (next != null) {
            return next.replace(text, source);
        } else {
            return text;
        }
    }

    public static void main(String[] args) throws Exception {

        DatasourceReplacer dr = new DatasourceReplacer(null);
        System.out.println(dr.replace("111[datasource:aa.bb][datasource:cc.dd]222", null));
    }
}
