package com.vellatra.cbinfo.request.server.mapserver;

import com.vellatra.cbinfo.exception.CbinfoInvalidMapServerExpressionException;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.tormeria.lib.util.StringUtils;

//
// Rewrites MapServer expressions, converting Mapserver 5 style
// regular expressions and string comparisons to the syntax
// of the target MapServer version
//
public class ExpressionRewriter
{
    private static final JdafLogger logger = new JdafLogger(ExpressionRewriter.class);

    private ExpressionRewriter() {}

    /**
     * Characters with special meaning in Mapserver string literals
     */
    public static final String STRING_SPECIALS = "\"'\\"; //$NON-NLS-1$

    /**
     * Order matters. Slash regexes are converted first. The =~ rewrite and field lowercasing apply
     * only to parenthesised expressions. Dual encoding runs last, so it sees the quoted or regex
     * form produced before it.
     */
    public static String rewrite(String exp, int major) throws CbinfoInvalidMapServerExpressionException
    {
        // Mapserver 5 used /regex/ notation for string comparisons
        //
        // We need to distinguish between filename paths
        // and real regexps

        exp = ExpressionRewriter.transformStringRegExp(exp, major);

        // transformStringRegExp has already trimmed exp, so a leading "(" is found even when the
        // input had leading whitespace.
        if (ExpressionRewriter.isMapserverLogicalExpression(exp))
        {
            exp = ExpressionRewriter.rewriteMapserver5Expression(exp, major);

            if (CBInfoParam.getBooleanValue("cbinfo.mapserver.expression.field.lowercase")) //$NON-NLS-1$
            {
                exp = MapServerUtils.lowercaseFieldReferences(exp);
            }
        }

        // Non-ASCII classification strings are rewritten so they match
        // both the plain value and the UTF-8 value double encoded as Latin-1.
        //
        // So for instance a classification expression such as
        //
        //      'fløde'
        //
        // is rewritten as
        //
        //      {fløde,flÃ¸de}                      (MapServer 6 and above)
        //      /(^fløde$)|(^flÃ¸de$)/              (MapServer 5)
        //

        if (CBInfoParam.getBooleanValue("cbinfo.mapserver.classification.charset.dualencoding")) //$NON-NLS-1$
        {
            exp = ExpressionRewriter.fixNonLatinClassification(exp, major);
        }

        return exp;
    }

    // Escape the characters with special meaning in regular expressions
    // in a string, so exp can be used as a regexp that matches exactly
    // the string it contains
    public static final String RE_SPECIALS = "^.[$()|*+?{\\"; //$NON-NLS-1$

    /**
     * Example: "a.b(c)" becomes "a\.b\(c\)". A string with nothing to escape is returned as the
     * same object.
     */
    public static String escapeRegexSpecials(String str)
    {
        // Count the escapes we need so the final string does not grow
        // more than necessary

        int e = 0;

        for (int i = 0; i < str.length(); ++i)
        {
            if (RE_SPECIALS.indexOf(str.charAt(i)) >= 0)
            {
                e++;
            }
        }

        if (e == 0)
        {
            return str;
        }
        else
        {
            StringBuilder sb = new StringBuilder(str.length() + e);

            for (int i = 0; i < str.length(); ++i)
            {
                if (RE_SPECIALS.indexOf(str.charAt(i)) >= 0)
                {
                    sb.append('\\');
                }

                sb.append(str.charAt(i));
            }

            return sb.toString();
        }
    }

    // This method converts a Mapserver 5-compatible expression to
    // a format compatible with Mapserver 6
    //
    protected static String rewriteMapserver5Expression(String exp, int major) throws CbinfoInvalidMapServerExpressionException
    {
        // Only for 6 and above

        if (major >= 6)
        {
            // For each =~ the next two slashes after it become double quotes, and scanning resumes
            // one character past the second. For example, "[a] =~ /RE/ || [b] =~ /ER/" gives "[a]
            // ~ \"RE\" || [b] ~ \"ER\"". Below 6 the expression is returned unchanged.
            StringBuilder sb = new StringBuilder(exp);
            int idx = 0;

            // 1. Replace comparison operator '=~' with simple '~'
            //
            //      [Name] =~ /.../     -->     [Name] ~ "..."

            while ((idx = sb.indexOf("=~", idx)) >= 0)
            {
                sb.replace(idx, idx+2, "~"); //$NON-NLS-1$

                // 2. Replace following forward slashes with double quotes

                int cnt = 0;

                // If fewer than two slashes follow, the scan runs to the end of the string.
                while (idx < sb.length() && cnt < 2)
                {
                    if (sb.charAt(idx) == '/')
                    {
                        sb.setCharAt(idx, '"');
                        cnt++;
                    }

                    idx++;
                }

                idx++;
            }

            exp = sb.toString();
        }

        return exp;
    }

    // MapServer expressions are usually wrapped in parenthesis
    // e.g. ([Name] = "kommune")
    //
    // They may also just match/wrap a single value
    // e.g. /bar/
    //
    private static boolean isMapserverLogicalExpression(String exp)
    {
        return exp.startsWith("("); //$NON-NLS-1$
        }

    // Adds the Latin-1 double encoded variant of non-ASCII strings
    // to a classification expression
    //
    protected static String fixNonLatinClassification(String text, int major)
    {
        // ASCII-only text is returned unchanged; per the tests this includes the empty string. Per
        // the tests, text with a character beyond Latin-1 is re-encoded as a whole with no plain
        // alternative, e.g. "[a] = 'Ā'".
        if (StringUtils.isAllAscii(text))
        {
            return text;
        }
        else if (StringUtils.isSuperLatin1(text))
        {
            return StringUtils.encodeUTF8AsLatin1(text);
        }

        // The last character is dropped without checking it; via rewrite, transformStringRegExp
        // has already ensured the closing slash. Existing anchors stay inside each group:
        // /^fløde$/ gives /(^fløde$)|(^flÃ¸de$)/.
        if (text.startsWith("/")) //$NON-NLS-1$
        {
            // Take the part between the first and last slashes

            text = text.substring(1, text.length()-1);

            return "/(" + text + ")|(" + StringUtils.encodeUTF8AsLatin1(text) + ")/"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        else if (text.startsWith("'") || (text.startsWith("\""))) //$NON-NLS-1$ //$NON-NLS-2$
        {
            text = text.substring(1, text.length()-1);

            // MapServer 6 and above use a list expression instead of
            // a regular expression, unless the string contains characters
            // that would break the list syntax

            if ((text.indexOf(',') < 0)
                    && (text.indexOf('}') < 0)
                    && (major >= 6))
            {
                return "{" + text + "," + StringUtils.encodeUTF8AsLatin1(text) + "}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }

            // Escaping comes before slash recoding, so the brackets of [.-0] are not escaped
            // themselves. The added escapes are ASCII, so both alternatives are built from the
            // same escaped text.
            text = escapeRegexSpecials(text);
            text = recodeSlashes(text);
            return "/(^" + text + "$)|(^" + StringUtils.encodeUTF8AsLatin1(text) + "$)/"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        else if (text.startsWith("(")) //$NON-NLS-1$
        {
            // The whole expression is re-encoded. ASCII field names and operators come out the
            // same, so only the non-ASCII literals differ between the two branches.
            return "((" + text + ") OR (" + StringUtils.encodeUTF8AsLatin1(text) + "))"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        else if (text.startsWith("{")) //$NON-NLS-1$
        {
            return encodeListExpression(text);
        }
        else
        {
            // Unrecognised forms, such as an unparenthesised comparison, are logged and returned
            // unchanged.
            logger.warn("No handler for Mapserver expression '" + text + "'"); //$NON-NLS-1$ //$NON-NLS-2$

            return text;
        }
    }

    /**
     * Each non-ASCII element is followed by its re-encoded variant, keeping element order:
     * {abc,fløde} gives {abc,fløde,flÃ¸de}. Elements are not trimmed, and the outer characters are
     * dropped without checking that they are braces.
     */
    protected static String encodeListExpression(String text)
    {
        // "{}"

        if (text.length() < 2)
        {
            return text;
        }

        StringBuilder sb = new StringBuilder(200);

        text = text.substring(1, text.length()-1);

        // String.split drops trailing empty strings, so "{a,}" becomes "{a}". "{}" yields one
        // empty element and stays "{}".
        String[] components = text.split(","); //$NON-NLS-1$

        sb.append('{');

        for (int i = 0; i < components.length; ++i)
        {
            if (i > 0)
            {
                sb.append(',');
            }

            String str = components[i];
            sb.append(str);

            if (StringUtils.isAllAscii(str))
            {
             // Nothing
            }
            else
            {
                sb.append(',');
                sb.append(StringUtils.encodeUTF8AsLatin1(str));
            }
        }

        sb.append('}');

        return sb.toString();
    }

    // Mapserver 5 (and CBWorkspace) used
    // /regex/ notation for string comparisons
    //
    // We need to distinguish between filename paths
    // and real regexps

    protected static String transformStringRegExp(String exp, int major) throws CbinfoInvalidMapServerExpressionException
    {
        // The startsWith checks in rewrite rely on this trim.
        exp = exp.trim();

        if (exp.isEmpty())
        {
            return exp;
        }

        if (exp.charAt(0) == '/')
        {
            // Sanity checking for mistakes
            //
            if (!exp.endsWith("/") || (exp.length() < 2)) //$NON-NLS-1$
            {
                throw new CbinfoInvalidMapServerExpressionException("'" + exp + "' is missing a terminating '/'"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            exp = exp.substring(1, exp.length()-1);

            // Anchored expressions without regex specials are plain
            // string comparisons and are converted to quoted strings
            //
            // /^(.+)$/    -->    "\1"
            //
            // Before Mapserver 6 a string containing both single and
            // double-quotes cannot be quoted, so it stays a regex.

            if (exp.startsWith("^") && exp.endsWith("$")) //$NON-NLS-1$ //$NON-NLS-2$
            {
                // The final $ is taken as the anchor even when escaped. For /^\$/ inside is a
                // single backslash, which survives unescaping.
                String inside = exp.substring(1, exp.length()-1);

                // A slash is not a regex special, so /^/$/ becomes the quoted string "/". From 6
                // on, any mix of quotes can be quoted; for 5, a string with both quote types stays
                // a regex.
                if (   (    (major >= 6)
                         || !hasBothSingleAndDoubleQuotes(inside))
                    && !isRegex(inside))
                {
                    exp = unescapeRegex(inside);

                    return MapServerUtils.quoteMapserverString(exp, major);
                }
            }

            // Content that is not anchored, or that is a real regex, keeps slash notation with
            // inner slashes recoded: /^beach/resort/ gives /^beach[.-0]resort/.
            return "/" + recodeSlashes(exp) + "/"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            return exp;
        }
    }

    // Returns true if the string contains both single and double quotes
    //
    private static boolean hasBothSingleAndDoubleQuotes(String str)
    {
        return    (str.indexOf('\'') >= 0)
               && (str.indexOf('"') >= 0);
    }

    // A forward slash can be used in a regex by recoding it as [.-0]
    //
    // So 'fl/de' becomes /fl[.-0]de/
    //
    protected static String recodeSlashes(String exp)
    {
        // [.-0] is the character range from '.' to '0', so it also matches '.' and '0', not only
        // '/'.
        if (exp.indexOf('/') >= 0)
        {
            exp = StringUtil.replaceAllIgnoreCase(exp, "/", "[.-0]"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return exp;
    }

    // Unescape backslash escapes in a string literal
    //
    // fl\de -> flde
    // fl\\de -> fl\de
    //

    protected static String unescapeString(String str)
    {
        // Each backslash is dropped and the character after it is kept as is. A lone trailing
        // backslash is kept.
        if (str.indexOf('\\') < 0)
        {
            return str;
        }

        StringBuilder sb = new StringBuilder(str.length());

        for (int i = 0; i < str.length(); ++i)
        {
            if (str.charAt(i) == '\\')
            {
                if (i < str.length()-1)
                {
                    i++;
                }
            }

            sb.append(str.charAt(i));
        }

        return sb.toString();
    }

    // A string is a regex if it contains an unescaped regex special
    // character; backslash-escaped characters are skipped
    //
    protected static boolean isRegex(String str)
    {
        // A backslash skips the character after it, so "Hvidovre\." is not a regex while
        // "Hvidovre." is. '/', ']' and '}' are not in RE_SPECIALS.
        for (int i = 0; i < str.length(); ++i)
        {
            if (str.charAt(i) == '\\')
            {
                // Accept backslash escapes, skip one character
                i++;
            }
            else if (RE_SPECIALS.indexOf(str.charAt(i)) >= 0)
            {
                // RE special found
                return true;
            }
        }

        return false;
    }

    // Unescape a regular expression by removing single character
    // backslash escapes
    //
    // fl\.de -> fl.de
    //
    protected static String unescapeRegex(String exp)
    {
        if (exp.indexOf('\\') < 0)
        {
            return exp;
        }

        StringBuilder sb = new StringBuilder(exp.length());

        for (int i = 0; i < exp.length(); ++i)
        {
            if (exp.charAt(i) == '\\')
            {
                if (i < exp.length()-1)
                {
                    i++;
                }
            }

            sb.append(exp.charAt(i));
        }
        return sb.toString();
    }
}
