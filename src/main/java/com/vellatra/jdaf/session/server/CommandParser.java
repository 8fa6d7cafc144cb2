/*
 * Turns one admin console command string into a PCollection result. parse first splits the text
 * into the shared fields token, tokenId and tokenCount, then switches on the first token's id and
 * hands off to a parse method that reads those same fields, so tokenize must run before any of
 * them. The results come from JDAFParam, SessionManager and the server log. Subclasses can
 * override parseAppl and parseGet to add their own commands. showlog reads the latest log file,
 * keeps a bounded tail of entries that may be filtered by level, and shortens long fields.
 */
package com.vellatra.jdaf.session.server;

import com.vellatra.jdaf.global.JDAFConst;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.pub.Log2File;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Parses and runs the text commands of the admin console. Tokens are separated by spaces; a
 * token in double quotes may hold spaces. An application extends the parser for its "appl"
 * commands and further "get" arguments.
 * <p>
 * Commands: memory; requests; list ses [short]; param; getparam name; setparam name value;
 * get version; load file; showlog [short] [notruncate] [level]; clearlog; appl ... (parseAppl).
 */
public class CommandParser {

    private static final JdafLogger logger = new JdafLogger(CommandParser.class);

    /** Id of a token that is no keyword. */
    public static final int UNKNOWN = 0;
    public static final int APPL = 101;
    public static final int GET = 102;
    public static final int GETPARAM = 103;
    public static final int LOAD = 104;
    public static final int MEMORY = 105;
    public static final int REQUESTS = 106;
    public static final int LIST = 107;
    public static final int PARAM = 108;
    public static final int SHOWLOG = 109;
    public static final int CLEARLOG = 110;
    public static final int SETPARAM = 111;
    public static final int SES = 201;
    public static final int SHORT = 202;
    public static final int NOTRUNCATE = 203;
    /** "version" (the id subclasses test in parseGet). */
    public static final int VERSION = 207;

    /**
     * keywords and keywordIds are parallel arrays, and tokenize maps keywords[k] to keywordIds[k],
     * so a new keyword must be added to both at the same index.
     */
    protected static final String[] keywords = {"appl", "get", "getparam", "load", "memory", "requests", "list",
        "param", "showlog", "clearlog", "setparam", "ses", "short", "notruncate", "version"};
    protected static final int[] keywordIds = {APPL, GET, GETPARAM, LOAD, MEMORY, REQUESTS, LIST, PARAM, SHOWLOG,
        CLEARLOG, SETPARAM, SES, SHORT, NOTRUNCATE, VERSION};

    /** Length a log field is cut to by showlog without notruncate. */
    protected static final int TRUNCATE = 100;

    /**
     * Holds the tokens of the latest command; each parse call overwrites all three fields, and the
     * parse methods read them instead of taking arguments.
     */
    protected String[] token = new String[0];
    protected int[] tokenId = new int[0];
    protected int tokenCount = 0;
    protected boolean debug;

    public CommandParser() throws Exception {
        // Read once here, so later changes to the debug parameter do not affect this parser.
        debug = JDAFParam.getBooleanValue(JDAFParam.JDAF_DEBUG);
    }

    /**
     * Parses and runs a command.
     *
     * @return The result (null for a command without one).
     */
    public PCollection parse(String command) throws Exception {
        tokenize(command);
        println("parse " + command);
        // A null, empty or whitespace-only command yields zero tokens and ends here.
        if (tokenCount == 0)
            throw new Exception("Syntax error: command expected");
        switch (tokenId[0]) {
            case APPL:
                // This check is what lets parseAppl read token[1] without a bounds check; parseGet
                // relies on the same guard below.
                if (tokenCount < 2)
                    throw new Exception("Syntax error: appl command expected");
                return parseAppl();
            case GET:
                if (tokenCount < 2)
                    throw new Exception("Syntax error: get argument expected");
                return parseGet();
            case GETPARAM:
                return parseGetParam();
            case LOAD:
                // parseLoadParam throws when no file name was given, so the message on the next
                // line only reads token[1] when it exists.
                parseLoadParam();
                return new Column("Parameters loaded from '" + token[1] + "'");
            case MEMORY:
                return parseMemory();
            case REQUESTS:
                return parseRequests();
            case LIST:
                // "list ses short" gives the ids LIST, SES, SHORT, which selects active-only; any
                // other third token lists all sessions.
                if (tokenCount < 2 || tokenId[1] != SES)
                    throw new Exception("Syntax error: list ses [short]");
                return parseListSessions(tokenCount > 2 && tokenId[2] == SHORT);
            case PARAM:
                return JDAFParam.getInstance().toRowList();
            case SETPARAM:
                return parseSetParam();
            case SHOWLOG:
                return parseShowLog();
            case CLEARLOG:
                Log2File log = ServerLog.getServerLog();
                if (log == null)
                    return new Column("No server log");
                log.clear();
                return new Column("Server log cleared");
            default:
                // Reached for UNKNOWN and for argument-only keywords such as "ses" or "version"
                // used as the first token.
                throw new Exception("Unknown command '" + token[0] + "'");
        }
    }

    /**
     * Splits the command into token, tokenId and tokenCount.
     */
    protected void tokenize(String command) {
        Vector<String> v = new Vector<String>();
        int i = 0;
        // A null command is treated as empty.
        int n = command == null ? 0 : command.length();
        while (i < n) {
            char ch = command.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (ch == '"') {
                // An unterminated quote runs to the end of the text. i = end + 1 steps past the
                // closing quote. For example, setparam a "x y" gives the tokens setparam, a, x y,
                // and "" gives an empty token.
                int end = command.indexOf('"', i + 1);
                if (end < 0)
                    end = n;
                v.add(command.substring(i + 1, end));
                i = end + 1;
            } else {
                int start = i;
                // An unquoted token ends only at whitespace, so a quote inside it is kept, e.g.
                // a"b stays a"b.
                while (i < n && !Character.isWhitespace(command.charAt(i)))
                    i++;
                v.add(command.substring(start, i));
            }
        }
        tokenCount = v.size();
        token = v.toArray(new String[tokenCount]);
        tokenId = new int[tokenCount];
        for (int t = 0; t < tokenCount; t++) {
            tokenId[t] = UNKNOWN;
            // Matching ignores case and also applies to quoted tokens, so "SES" and "\"ses\"" both
            // get SES.
            for (int k = 0; k < keywords.length; k++)
                if (keywords[k].equalsIgnoreCase(token[t]))
                    tokenId[t] = keywordIds[k];
        }
    }

    /**
     * Debug output.
     */
    protected void println(String s) {
        if (debug)
            logger.debug(s);
    }

    /**
     * Pads the text with spaces to the length (null counts as ""); longer text is kept whole.
     */
    protected String fill(String s, int length) {
        // For example, fill("ab", 4) gives "ab  ", while fill(null, 0) gives "".
        StringBuilder sb = new StringBuilder(s == null ? "" : s);
        while (sb.length() < length)
            sb.append(' ');
        return sb.toString();
    }

    /**
     * Runs an "appl" command; the base parser knows none.
     */
    protected PCollection parseAppl() throws Exception {
        // parse has already checked that token[1] exists.
        throw new Exception("Unknown appl command '" + token[1] + "'");
    }

    /**
     * Runs a "get" command: get version.
     */
    protected PCollection parseGet() throws Exception {
        switch (tokenId[1]) {
            case VERSION:
                // The empty-string concatenation turns the version value into text.
                return new Column(JDAFConst.version + "");
            default:
                throw new Exception("Unknown get argument '" + token[1] + "'");
        }
    }

    /**
     * Runs "getparam name": the value of the parameter, or an empty PComposite.
     */
    protected PCollection parseGetParam() throws Exception {
        if (tokenCount < 2)
            throw new Exception("Syntax error: parameter expected");
        // A missing parameter gives an empty PComposite rather than an error.
        String value = JDAFParam.getStringValue(token[1]);
        if (value != null)
            return new Column(value);
        return new PComposite();
    }

    /**
     * Runs "setparam name value": sets the parameter (the value is the rest of the command, ""
     * if none).
     */
    protected PCollection parseSetParam() throws Exception {
        if (tokenCount < 2)
            throw new Exception("Syntax error: parameter expected");
        StringBuilder value = new StringBuilder();
        // Tokens 2 onward are joined with single spaces, so runs of spaces collapse and quotes
        // vanish: setparam p a   "b c" stores "a b c".
        for (int i = 2; i < tokenCount; i++) {
            if (i > 2)
                value.append(' ');
            value.append(token[i]);
        }
        JDAFParam.setStringValue(token[1], value.toString());
        return new Column(token[1] + " = " + value);
    }

    /**
     * Runs "load file": loads a parameter file.
     */
    protected void parseLoadParam() throws Exception {
        if (tokenCount < 2)
            throw new Exception("Syntax error: parameter expected");
        JDAFParam.loadConfiguration(token[1]);
    }

    protected RowList parseMemory() {
        ColumnMetadata[] cm = {new ColumnMetadata("Category", 5), new ColumnMetadata("Value", 4)};
        RowList rl = new RowMetadata("Memory", cm).createRowList();
        // Byte figures are divided by 1024 with integer division, e.g. 1536000 bytes gives 1500.
        addRow(rl, "JDAF sessions", SessionManager.getInstance().getSessions().size());
        addRow(rl, "memUsage (kB)", SessionManager.memUsage() / 1024L);
        addRow(rl, "freeMem (kB)", SessionManager.freeMem() / 1024L);
        addRow(rl, "totalMem (kB)", SessionManager.totalMem() / 1024L);
        addRow(rl, "maxMem (kB)", SessionManager.maxMem() / 1024L);
        // peakMem samples the current usage before returning, so the peak is at least what is in
        // use now.
        addRow(rl, "peakMem (kB)", SessionManager.peakMem() / 1024L);
        addRow(rl, "Available processors", SessionManager.availableProcessors());
        return rl;
    }

    private static void addRow(RowList rl, String category, long value) {
        Row r = rl.createRow();
        r.column(0).set(category);
        r.column(1).set(value);
    }

    protected RowList parseRequests() {
        ColumnMetadata[] cm = {new ColumnMetadata("Handler", 5), new ColumnMetadata("Operation", 5),
            new ColumnMetadata("Count", 4), new ColumnMetadata("Errorcount", 4), new ColumnMetadata("Elapsedtime", 2),
            new ColumnMetadata("Avgtime", 2), new ColumnMetadata("Lasttime", 2)};
        RowList rl = new RowMetadata("requeststats", cm).createRowList();
        // One row per handler operation, in the order getStats returns them, sorted by handler and
        // then operation.
        RequestStats[] stats = SessionManager.getInstance().getStats();
        for (int i = 0; i < stats.length; i++) {
            Row r = rl.createRow();
            // getNames holds the handler at index 0 and the operation at index 1.
            r.column(0).set(stats[i].getNames()[0]);
            r.column(1).set(stats[i].getNames()[1]);
            r.column(2).set(stats[i].getCount());
            r.column(3).set(stats[i].getErrorCount());
            r.column(4).set(stats[i].getElapsedTime());
            r.column(5).set(stats[i].getAvgElapsedTime());
            r.column(6).set(stats[i].getLastTime());
        }
        return rl;
    }

    /**
     * The sessions; with activeOnly, only those running a request.
     */
    protected RowList parseListSessions(boolean activeOnly) {
        // getSessions builds a fresh RowList on each call, so removing rows here leaves the
        // registered sessions untouched.
        RowList rl = SessionManager.getInstance().getSessions();
        if (activeOnly) {
            // The loop runs backwards so that each remove does not shift rows not yet visited.
            // Column 4 is the running request, which is "" for an idle session.
            for (int i = rl.size() - 1; i >= 0; i--)
                if (rl.row(i).column(4).toString().equals(""))
                    rl.remove(i);
        }
        return rl;
    }

    /**
     * Runs "showlog [short] [notruncate] [level]": the last jdaf.log.show.lastrows entries of the
     * server log, only those of the level if one is given.
     */
    protected RowList parseShowLog() throws Exception {
        boolean shortForm = false;
        boolean truncate = true;
        String level = null;
        // Arguments may come in any order. Any token other than short or notruncate is taken as
        // the level, and the last one wins. The level is compared case-sensitively with field 10.
        for (int i = 1; i < tokenCount; i++) {
            if (tokenId[i] == SHORT)
                shortForm = true;
            else if (tokenId[i] == NOTRUNCATE)
                truncate = false;
            else
                level = token[i];
        }
        String[] names = {"Date", "Time", "Sessionid", "Seq.", "Thread", "Origin", "Info 1", "Info 2", "Elapsed",
            "Exception", "Level"};
        // The short form keeps Time, Sessionid, Origin, Info 1, Info 2, Elapsed and Level.
        int[] fields = shortForm ? new int[] {1, 2, 5, 6, 7, 8, 10} : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        ColumnMetadata[] cm = new ColumnMetadata[fields.length];
        for (int i = 0; i < fields.length; i++)
            cm[i] = new ColumnMetadata(names[fields[i]], 5);
        RowList rl = new RowMetadata("Server log", cm).createRowList();

        Log2File log = ServerLog.getServerLog();
        // With no log or no file yet, only the empty list with its column headers is returned.
        if (log == null || log.getLastFilename() == null)
            return rl;
        long max = JDAFParam.getLongValue(JDAFParam.LOGSHOWLASTROWS);
        LinkedList<String[]> lines = new LinkedList<String[]>();
        BufferedReader in = new BufferedReader(new FileReader(log.getLastFilename()));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // The limit -1 keeps trailing empty fields, so an entry with an empty Level still
                // has 11 fields; lines with any other field count are skipped.
                String[] f = line.split(";", -1);
                if (f.length != names.length || (level != null && !level.equals(f[10])))
                    continue;
                lines.add(f);
                // Only the last max matching entries are kept. For example, with max 3 and 5
                // matches, entries 3 to 5 remain.
                if (lines.size() > max)
                    lines.removeFirst();
            }
        } finally {
            // The reader is closed even when reading fails.
            in.close();
        }
        for (String[] f : lines) {
            Row r = rl.createRow();
            for (int i = 0; i < fields.length; i++) {
                // Fields are unescaped before the length check, so the limit counts unescaped
                // characters. A 150-character field becomes its first 100 characters plus "...".
                String s = StringUtil.logentryunescape(f[fields[i]]);
                if (truncate && s.length() > TRUNCATE)
                    s = s.substring(0, TRUNCATE) + "...";
                r.column(i).set(s);
            }
        }
        return rl;
    }
}
