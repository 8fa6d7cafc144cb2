package com.vellatra.cbinfo.servlet.adminservlet;

/**
 * Utility class for writing strings as JSON string values.
 */
public class JsonUtils {

    /** Private constructor for JsonUtils object */
    private JsonUtils() {}

    /**
     * Escape a string for use inside a JSON string value (the quotes are not added).
     * @param str String to escape
     * @return String escaped
     * @see #jsonstringescape(StringBuilder, String)
     */
    public static String jsonstringescape(final String str) {
        assert str != null;
        return jsonstringescape(new StringBuilder(str.length() + 16), str).toString();
    }

    /**
     * Escape a string for use inside a JSON string value, appending the result to a StringBuilder.
     * Backslash and double quote are escaped by a backslash, newline, carriage return and tab by
     * \n, \r and \t, and the other control characters below 0x20 by \\u00XX.
     * @param str String to escape
     * @return StringBuilder with str (escaped) concatenated to the current contents.
     */
    public static StringBuilder jsonstringescape(final StringBuilder sb, final String str) {
        assert sb != null;
        assert str != null;
        for (int i = 0; i < str.length(); i++) {
            final char ch = str.charAt(i);
                 if (ch == '\\') sb.append("\\\\");
            else if (ch == '"')  sb.append("\\\"");
            else if (ch == '\n') sb.append("\\n");
            else if (ch == '\r') sb.append("\\r");
            else if (ch == '\t') sb.append("\\t");
            else if (ch < 0x20)  sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb;
    }
}
