/*
 * Renders an HTML admin page that runs one text command per request and shows its result. Each
 * request writes the page header, the quick command buttons from quickCommands and a form that
 * echoes the command. If a command was given, it either takes the servlet statistics directly or
 * hands the command to the factory's command parser. The PCollection result goes through
 * writeResult, which picks the output form by the collection's kind, recursing into composites and
 * using writeTableHeader and writeTableRow for row lists and single rows. POST is answered exactly
 * like GET, and an exception from a command becomes an error line on the page instead of leaving
 * the method.
 */
package com.vellatra.jdaf.servlet;

import com.vellatra.cbinfo.servlet.adminservlet.HtmlUtils;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.session.server.JDAFFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The text command admin console (mapped at "admin"). The URL parameter "command" holds the
 * command, which the CommandParser of the JDAFFactory runs; "servlet stat" shows the
 * ServletStats. The page shows the quick command buttons, a command field and the result: a
 * RowList as a table, any other result as preformatted text (results may hold HTML).
 */
public class AdminServlet extends AbstractJDAFServlet {

    private static final long serialVersionUID = 1L;
    private static final String CONTENT_TYPE = "text/html; charset=UTF-8"; //$NON-NLS-1$
    private static final String SERVLET_STAT = "servlet stat"; //$NON-NLS-1$

    /**
     * Each element is one row of buttons, a Vector whose items are cast to AdminQuickCommand in
     * doGet, so any other item type fails with a ClassCastException when the page is drawn.
     */
    protected Vector[] quickCommands;
    protected boolean showConnectString = true;
    protected boolean showSessionProxy = true;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // The default is one row of six buttons, and init replaces whatever setQuickCommands set
        // before it, so custom rows must be set after init.
        init(config, getParameters());
        Vector v = new Vector();
        v.add(new AdminQuickCommand("memory", "Memory", "Show memory status of the JRE"));
        v.add(new AdminQuickCommand("requests", "Req. handlers (stat.)", "Show request handler statistics"));
        v.add(new AdminQuickCommand("list ses short", "Req. handlers (act.)", "Show request handler activity"));
        v.add(new AdminQuickCommand(SERVLET_STAT, "Servlets", "Show servlet statistics"));
        v.add(new AdminQuickCommand("param", "Parameters", "Show the parameters"));
        v.add(new AdminQuickCommand("showlog", "Log", "Show the server log"));
        quickCommands = new Vector[] {v};
    }

    /**
     * Sets the rows of quick command buttons; each Vector holds the AdminQuickCommands of a row.
     */
    public void setQuickCommands(Vector[] quickCommands) {
        this.quickCommands = quickCommands;
    }

    /**
     * Whether the page shows the remote connect string (jdaf.ses.remoteconnect).
     */
    public void setShowConnectString(boolean show) {
        showConnectString = show;
    }

    /**
     * Whether the page shows the session proxy class (jdaf.ses.proxyclass).
     */
    public void setShowSessionProxy(boolean show) {
        showSessionProxy = show;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        long startTime = System.currentTimeMillis();
        String command = request.getParameter("command"); //$NON-NLS-1$
        // A missing parameter and a whitespace-only one both become "", which skips the execution
        // step below; trimming also lets " servlet stat " match the built-in command.
        command = command == null ? "" : command.trim();
        response.setContentType(CONTENT_TYPE);
        PrintWriter out = response.getWriter();
        JDAFParam p = getParameters();

        out.println("<html><head><title>JDAF admin</title>"); //$NON-NLS-1$
        out.println("<script type=\"text/javascript\">"); //$NON-NLS-1$
        // The command is URL-encoded here; queryAndExecute appends the prompted value after a
        // space, and setParam builds "setparam name value". A cancelled prompt returns null, so
        // nothing runs.
        out.println("function execute(command) { location.href = 'admin?command=' + encodeURIComponent(command); }");
        out.println("function queryAndExecute(command, text, value) { var v = prompt(text, value); if (v != null) execute(command + ' ' + v); }");
        out.println("function setParam(text, name, value) { var v = prompt(text + ' ' + name, value); if (v != null) execute('setparam ' + name + ' ' + v); }");
        out.println("</script></head><body>"); //$NON-NLS-1$
        out.println("<h3>JDAF admin " + HtmlUtils.htmlescape(nvl(p.getLocalStringValue(JDAFParam.APPLICATIONNAME)))
                + "</h3>");
        if (showSessionProxy)
            out.println("<p>Session proxy: " + HtmlUtils.htmlescape(nvl(p.getLocalStringValue(JDAFParam.SESSIONPROXYCLASS)))
                    + "</p>");
        if (showConnectString)
            out.println("<p>Connect string: " + HtmlUtils.htmlescape(nvl(p.getLocalStringValue(JDAFParam.REMOTECONNECT)))
                    + "</p>");
        // A null quickCommands draws no buttons; each Vector becomes its own paragraph, so three
        // Vectors give three rows.
        for (int i = 0; quickCommands != null && i < quickCommands.length; i++) {
            out.println("<p>"); //$NON-NLS-1$
            for (int j = 0; j < quickCommands[i].size(); j++) {
                AdminQuickCommand qc = (AdminQuickCommand) quickCommands[i].get(j);
                // The command is escaped for a single-quoted JavaScript string first and then for
                // the HTML attribute, because the browser decodes the attribute before running the
                // script.
                out.println("<input type=\"button\" value=\"" + HtmlUtils.attrescape(qc.getLabel()) + "\" title=\""
                        + HtmlUtils.attrescape(qc.getDescription()) + "\" onclick=\"execute('"
                        + HtmlUtils.attrescape(HtmlUtils.javascriptstringescapesingle(qc.getCommand())) + "')\"/>");
            }
            out.println("</p>"); //$NON-NLS-1$
        }
        // Echoes the trimmed command so the field keeps the last command for editing or repeating.
        out.println("<form action=\"admin\" method=\"get\"><input type=\"text\" name=\"command\" size=\"80\" value=\""
                + HtmlUtils.attrescape(command) + "\"/> <input type=\"submit\" value=\"Execute\"/></form><hr/>");

        if (!command.equals("")) {
            try {
                PCollection result;
                // Matched case-insensitively and bypassing the parser, so "SERVLET STAT" also
                // shows the shared ServletStats as a RowList.
                if (command.equalsIgnoreCase(SERVLET_STAT))
                    result = getServletStats().toRowList();
                else
                    result = JDAFFactory.getInstance().createCommandParser().parse(command);
                writeResult(out, result);
            } catch (Exception e) {
                // Any exception from the parser or from writing the result is shown escaped, after
                // whatever part of the result was already written.
                out.println("<p><b>Error:</b> " + HtmlUtils.htmlescape(e.toString()) + "</p>");
            }
        }
        out.println("</body></html>"); //$NON-NLS-1$
        showElapsed(startTime);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * A null result means the command returned nothing and prints "Done". Checks run in order: row
     * list, single row, composite, then text. A composite of a RowList and a Row yields two tables
     * one after another. The fallback writes toString unescaped inside pre, so HTML in a result is
     * rendered.
     */
    protected void writeResult(PrintWriter out, PCollection result) {
        if (result == null) {
            out.println("<p>Done</p>"); //$NON-NLS-1$
        } else if (result.isRowList()) {
            RowList rl = result.toRowList();
            writeTableHeader(out, rl.getName(), rl.getMetadata());
            for (int i = 0; i < rl.size(); i++)
                writeTableRow(out, rl.row(i));
            out.println("</table>"); //$NON-NLS-1$
        } else if (result.isRow()) {
            Row r = result.toRow();
            writeTableHeader(out, r.getName(), r.getMetadata());
            writeTableRow(out, r);
            out.println("</table>"); //$NON-NLS-1$
        } else if (result.isPComposite()) {
            PComposite pc = result.toPComposite();
            for (int i = 0; i < pc.size(); i++)
                writeResult(out, pc.get(i));
        } else {
            out.println("<pre>" + result.toString() + "</pre>");
        }
    }

    /**
     * The caption appears only for a named collection, and there is one th per metadata column, so
     * a row's cells line up by column index.
     */
    private static void writeTableHeader(PrintWriter out, String name, RowMetadata rm) {
        out.print("<table border=\"1\">"); //$NON-NLS-1$
        if (name != null)
            out.print("<caption><b>" + HtmlUtils.htmlescape(name) + "</b></caption>");
        out.print("<tr>"); //$NON-NLS-1$
        for (int i = 0; i < rm.size(); i++)
            out.print("<th>" + HtmlUtils.htmlescape(rm.column(i).getName()) + "</th>");
        out.println("</tr>"); //$NON-NLS-1$
    }

    private static void writeTableRow(PrintWriter out, Row r) {
        out.print("<tr>"); //$NON-NLS-1$
        for (int i = 0; i < r.size(); i++) {
            // A null column and an empty string both become &nbsp;, so an empty cell still renders
            // and keeps its border; the two cases look the same on the page.
            String s = r.column(i).isNull() ? "" : r.column(i).toString();
            out.print("<td>" + (s.equals("") ? "&nbsp;" : HtmlUtils.htmlescape(s)) + "</td>");
        }
        out.println("</tr>"); //$NON-NLS-1$
    }

    /**
     * Unset parameters show as empty text instead of "null" and keep the escaping calls above from
     * getting null.
     */
    private static String nvl(String s) {
        return s == null ? "" : s;
    }
}
