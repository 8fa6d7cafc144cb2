package com.vellatra.jdaf.global;

import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Row;
import com.tormeria.lib.util.StringUtils;

import java.sql.Timestamp;
import java.util.Vector;

/**
 * String utility methods
 */
public class StringUtil {
	
	/**
	 * Static helpers only; the private constructor below keeps the class from being created.
	 */
	private static final JdafLogger logger = new JdafLogger(StringUtil.class);
    
    private StringUtil() {}

    /**
     * Replaces every occurrence of oldValue, matching case; oldValue is plain text, not a regular
     * expression.
     */
    public static String replaceAll(String target, String oldValue, String newValue) {
		return StringUtils.replace(target, oldValue, newValue);
	}

    /**
     * Case-insensitive version of replaceAll, with limit for maximum replacements.
     */
    public static String replaceAllIgnoreCase(String target, String oldValue, String newValue) {
		// A limit of Integer.MAX_VALUE means every match is replaced.
		return replaceAllIgnoreCase(target, oldValue, newValue, Integer.MAX_VALUE);
	}

    /**
     * Case-insensitive version of replaceAll, with limit for maximum replacements.
     */
    public static String replaceAllIgnoreCase(String target, String oldValue, String newValue, int maxCount) {
		int count = 0;
		int iter = 0;
		// Zero or a negative limit also means no limit.
		if (maxCount <= 0)
		    maxCount = Integer.MAX_VALUE;
		// A null or empty target comes back unchanged, whatever oldValue and newValue are.
		if (target==null || target.length()<=0)
		    return target;
		String oldValue_lower = oldValue.toLowerCase();
		int target_len = target.length();
		int oldValue_len = oldValue.length();
		newValue.length();
		int offset = 0;
		boolean done = false;
		Vector fragment = new Vector();
		// Matches are found in lower-cased copies but cut from the original target, so casing
		// outside the matches is kept. Both strings must have equal length for the indexes to line
		// up.
		String target_lower = target.toLowerCase();
		// Each pass replaces one match, so the loop stops after maxCount replacements and leaves
		// later matches as they are. With a limit of 1, replaceAllIgnoreCase("aXbxc", "x", "-", 1)
		// gives "a-bxc"; with no limit it gives "a-b-c".
		while (!done && iter<maxCount)
		{
		    iter++;
		    int i = target_lower.indexOf(oldValue_lower, offset);
		    if (i >= 0)
		    {
			count++;
			if (i>0)
			    fragment.add(target.substring(offset, i));
			if (newValue.length() > 0)
			    fragment.add(newValue);
			// Searching resumes after the match, so inserted text is never searched again and
			// overlapping matches are not replaced.
			offset = i + oldValue_len;
		    }
		    else
			done = true;
		}
		// Text after the last match is kept as it is, or the whole target when nothing matched.
		if (offset < target_len)
		    fragment.add(target.substring(offset));
		StringBuilder res = new StringBuilder();
		for (int i=0; i<fragment.size(); i++)
		{
		    res.append((String)fragment.get(i));
		    fragment.set(i, null);
		}
		fragment.clear();
		if (count > maxCount)
		    logger.error("MAX_COUNT exceeded in 'replaceAll'");
		return res.toString();
	}

	/**
     * Replace string parameters with column values from a Row
     *
     * The parmStartTag is put immideately before the column name,
     * and the parmEndTag is put immediately after the column name.
     * All null values are ignored.
     * <p>
     * An example with "{" and "}" as parmStartTag and parmEndTag respecitvely,
     * the string "say {dog}+{cat}" is converted to
     * "say wofl+brrr" when the row "dog,cat\+wofl,brrr" is provided as parameters.
     *
     * @param       input           the input String, with parameters (which is replaced)
     * @param       parameters      the columns with actual values
     * @param       parmStartTag    marks the start of the parameter
     * @param       parmEndTag      marks the end of the parameter
     * @return                      the modified String
     * @see     Row
     */
    public static String replaceParameters(String input, Row parameters, String parmStartTag, String parmEndTag) {
		if (input == null)    {
		    return null;
		}
		// With an empty start tag this quick exit is skipped and every column is tried.
		if ((parmStartTag.length() > 0) && (input.indexOf(parmStartTag) < 0))    {
		    /* No parameters in input, so it must be unchanged */
		    return input;
		}
		
		String s = input;
		// A null Row leaves the input unchanged. Columns are applied in order to the result so
		// far, so a value that contains a later column's tag gets substituted too.
		for (int i = 0; (parameters != null) && i < parameters.size(); i++)    {
		    String colName = parameters.column(i).getName();
		    String colVal = parameters.column(i).toString();
		    
		    // A column with a null name or value is skipped, and its tag stays in the text.
		    if (colName == null || colVal == null)
		        continue;
		
		    /* Here we need a case-insensitive replace */
		    s = replaceAllIgnoreCase(s, parmStartTag + colName +  parmEndTag, colVal);
		    
		}
		return s;
	}

    /**
     * Remove all parameters in input that begin with parmStartTag and end with parmEndTag.
     * Example:
     *    removeParameters("Say {dog}+{cat}", "{", "}")
     * removes all occurrences between "{" and "}".
     * The result is
     *    "Say +"
     * This method keeps removing as long as there are parameters (or a limit of 1000 runs).
     * @param	input input string
     * @param	parmStartTag start tag
     * @param	parmEndTag End tag
     * @return 	the input with all matching tags (and inbetween) removed
     */
    public static String removeParameters(String input, String parmStartTag, String parmEndTag) {
		boolean done = false;
		// At most 1000 tags are removed; whatever is left after that is returned as it is.
		int maxLoop = 1000;
		int i = 0;
		while (!done && i<maxLoop) { // Don't make this into a RegEx (Easy to start an endless loop)
		    i++;
		    // Each pass takes the first remaining start tag, so nesting is not tracked.
		    int pos1 = input.indexOf(parmStartTag);
		    if (pos1<0) {
			// parmStartTag not found
			done=true;
			break;
		    }
		    // pos2 is relative to pos1, so the end tag used is the first one at or after the start
		    // tag. The cut ends right after the end tag, so the whole end tag is removed. For
		    // "Say {dog}+{cat}" the first pass removes indexes 4 to 8.
		    int pos2 = input.substring(pos1).indexOf(parmEndTag);
		    // A start tag with no end tag after it ends the loop, so later complete pairs are left
		    // in place too.
		    if (pos2>=0) {
			// Success
			input = input.substring(0, pos1) + input.substring(pos1+pos2+parmEndTag.length());
		    } else {
			// Failure, leave it alone
			done=true;
		    }
			
		}
		return input;
	}

    /**
     * Determine if a string value is "true"
     * "true", "on", "ja", "yes" and "1" are considered true
     * All other values (including nulls) are considered false 
     * @param str the string to test
     * @return true if the string is "true", "on", "ja", "yes" or "1".
     */
    public static boolean isTrue(String str) {
		if (str == null){
		    return false;
		}
		// Surrounding whitespace and case are ignored, so " TruE " counts as true.
		str = str.trim().toLowerCase();
	
		return (str.equals("true") ||
		    str.equals("yes") ||
		    str.equals("ja") ||
		    str.equals("on") ||
		    str.equals("1"));
	}

    /**
     * Determine if a string value is "true"
     * "true", "on", "ja", "yes" and "1" are considered true
     * All other non-null values are considered false
     * A null value is considered default
     * @param s the string to test. Default if null.
     * @param dflt the value returned if s is null
     * @return true if the string is "true", "on", "ja", "yes" or "1", dflt if it is null.
     */
    public static boolean isTrue(String s, boolean dflt) {
		if (s == null) {
		    return dflt;
		}
		// Only null gives the default; a blank string is simply false here.
		s = s.trim().toLowerCase();
	
		return (s.equals("true") ||
		    s.equals("yes") ||
		    s.equals("ja") ||
		    s.equals("on") ||
		    s.equals("1"));
		
	}

    /**
     * Determine if a string value is "false"
     * "false", "off", "nej", "no" and "0" are considered false
     * null is also considered false
     * All other values are considered not false
     * @param s the string to test, null is false
     * @return true if the string is "false", "off", "nej", "no" or "0", or null
     */
    public static boolean isFalse(String s) {
		// Null is false here, while an unknown non-null word is false from both this and isTrue.
		if (s == null) {
		    return true;
		}
		s = s.trim().toLowerCase();
		return (s.equals("false") ||
		    s.equals("no") ||
		    s.equals("nej") ||
		    s.equals("off") ||
		    s.equals("0"));
	}

    /**
     * Determine if a string value is numeric.
     * @param str the string to test
     * @return true if the string is a numeric value
     */
    public static boolean isNumeric ( String str ) {
		// Double.parseDouble also accepts forms such as " 1e3 ", "NaN" and "Infinity". A null
		// argument throws NullPointerException, which is not caught here.
		try    {
		    Double.parseDouble ( str );
		    return true;
		}
		catch (NumberFormatException nfe) {
		    return false;
		}
	}

    /**
     * Evaluate a string value as boolean value
     * "true", "on", "ja", "yes" and "1" are considered true
     * "false", "off", "nej", "no" and "0" are considered false.
     * @param value the string to test, must be "true" or "false", no null
     * @return true if the string is "true", "on", "ja", "yes" or "1"
     * @throws IllegalArgumentException if the value is neither true or false
     */
    public static boolean booleanValue(String value) throws IllegalArgumentException {
		// Null and blank input both throw here, even though isFalse(null) is true. The
		// two-argument overload returns the default for them instead.
		if (value != null) {
		    if (isTrue(value))
			return true;
		    if (isFalse(value))
			return false;
		}
		throw new IllegalArgumentException("'"+value+"' is neither true or false");
	}

    /**
     * Evaluate a string value as boolean value
     * "true", "on", "ja", "yes" and "1" are considered true
     * "false", "off", "nej", "no" and "0" are considered false.
     * @param value the string to test, either "true", "false" or null
     * @param deflt the value to use if value is null or blank
     * @return evaluated value, or deflt if value is not given
     * @throws IllegalArgumentException if the value is neither true or false
     */
    public static boolean booleanValue(String value, boolean deflt) 
			throws IllegalArgumentException { 
		if (value == null)
		    return deflt;
		// Blank or whitespace-only values take the default instead of failing.
		if (value.trim().length() == 0) 
		    return deflt;
	
		if (isTrue(value))
		    return true;
		if (isFalse(value))
		    return false;
		throw new IllegalArgumentException("'"+value+"' is neither true or false");
	}

    /**
     * Compare the string value with different true values and false values,
     * @param value the string to test
     * @return 1 if the string is "true", "on", "ja", "yes" or "1",
     *		0 if the string is "false", "no", "nej", "off" or "0",
     *		-1 in all other cases
     */
    static public final String true_strings[] = { "true", "yes", "ja", "on", "1" };
    static public final String false_strings[] = { "false", "no", "nej", "off", "0" };
    public static int trueOrFalse(String value) {
		// Returns 1, 0 or -1 as described above the word lists; null, blank and unknown words all
		// give -1. Matching trims and lower-cases first.
		if (value == null)
		    return -1;
		value = value.trim().toLowerCase();
		for (String s : true_strings) {
		    if (s.equals(value))
			return 1;
		}
		for (String s : false_strings) {
		    if (s.equals(value))
			return 0;
		}
		return -1;
	}

    /**
     * Determine if a string is present in a String array.  Special case if ignoreCase 
     * is true.
     * 
     * @param s the string to test
     * @param a the String[] array which is searched
     * @param ignoreCase if true (and only then) the search is case insensitive.
     * 
     * @return true if the string is present in the array 
     * @exception Exception	if input string is null&nbsp|&nbsp; 
     */
    public static boolean isInStringArray(
		String s,
		String[] a, 
		boolean ignoreCase) 
				throws Exception {
		if (ignoreCase) {
		    return isInStringArrayIgnoreCase(s, a);
		} else {
		    return isInStringArray(s, a);
		}
	}

    /**
     * Determine if a string is present in a String array ignoring case.
     * 
     * @param s the string to test
     * @param a the String[] array which is searched
     * 
     * @return true if the string is present in the array (ignoring case)
     * @exception Exception	if input string is null&nbsp|&nbsp; 
     */
    public static boolean isInStringArrayIgnoreCase(
		String s,
		String[] a) throws Exception {
		
		// Null entries in the array never match, because equalsIgnoreCase(null) is false.
		if (s == null) {
		    throw new Exception("Input string is null");
		}
	
		int i;
		for (i=0; i<a.length; i++) {
		    if (s.equalsIgnoreCase(a[i])) {
			return true;
		    }
		}
		
		return false;
	}

    /**
     * Determine if a string is present in a String array ignoring case.
     * 
     * @param s the string to test
     * @param a the String[] array which is searched
     * 
     * @return true if the string is present in the array (ignoring case)
     */
    public static boolean isInStringArrayIgnoreCaseWithoutException(
		String s,
		String[] a) {
		
		try {
			// A null s gives false here instead of the exception.
			return isInStringArrayIgnoreCase(s, a);
		} catch (Exception e) {
		    return false;
		}
		
	}

    /**
     * Determine if a string is present in a String array.  Case sensitive.
     * 
     * @param s the string to test
     * @param a the String[] array which is searched
     * 
     * @return true if the string is present in the array
     * @exception Exception	if input string is null&nbsp|&nbsp; 
     */
    public static boolean isInStringArray(String s, String[] a) throws Exception {
		
		// Null entries in the array never match, because equals(null) is false.
		if (s == null) {
		    throw new Exception("Input string is null");
		}
	
		int i;
		for (i=0; i<a.length; i++) {
		    if (s.equals(a[i])) {
			return true;
		    }
		}
		
		return false;
		
	}

    /**
     * Determine if a string is accepted for server and reject pattern (match against accept pattern but not match against reject pattern).
     * 
     * @param input the string to test
     * @param acceptPattern Strings, allow '*' to match everything 
     * @param rejectPattern Strings, allow '*' to match everything 
     * @param ignoreCase if == true ignore case
     * 
     * @return true if the string is present in the array accept array patterns and not in the reject array pattern.
     * @exception Exception	if string is null&nbsp|&nbsp; 
     */
    public static boolean inputAccepted(
		String input[], 
		String[] acceptPattern,
		String[] rejectPattern,
		boolean ignoreCase
		) throws Exception {
		// With no reject patterns inputRejected returns true, which makes this false for every
		// input. Pass "*" as the first reject pattern to reject nothing.
		return(inputAccepted(input, acceptPattern, ignoreCase) && !inputRejected(input, rejectPattern, ignoreCase));
	}

    /**
     * Determine if a string is accepted for server pattern.
     * 
     * @param input the string to test
     * @param m Strings, allow duplicates, allow '*' to match everything 
     * @param ignoreCase if == true ignore case
     * 
     * @return true if the string is present in the array. 
     * @exception Exception	if string is null&nbsp|&nbsp; 
     */
    public static boolean inputAccepted(String input[], String[] m, boolean ignoreCase) throws Exception {
	
        // Without accept patterns nothing is accepted.
        if (m == null || m.length == 0) {
		    return false;
		}
	
		int i,j;
		String inp;
		String l2;
	
		// The wild star matches always
		if (m[0].equals("*")) {
			// Only the first entry is checked for this shortcut; a '*' elsewhere still matches
			// everything through the wildcard match below.
			return true;
		}
		
		// Check all server input strings for match
		for (i=0; i<input.length; i++) {
		    inp = input[i];
			// Inputs and patterns are both trimmed, and lower-cased only when ignoreCase is set. A
			// null entry fails here with NullPointerException.
			inp = ignoreCase ? inp.trim().toLowerCase() : inp.trim();
			
		    // Check all allowed filter strins against the server input
		    boolean found = false;
		    for (j=0; j<m.length; j++) {
				l2 = m[j];
			   	l2 = ignoreCase ? l2.trim().toLowerCase() : l2.trim();
				if (stringMatchWildcardPattern(inp, l2)) {
					// Match found - break inner search loop and continue server input search loop
		    		found = true;
		    		break;
				}
		    }
		    // Every input must match at least one pattern, so an empty input array is accepted.
		    if (!found) {
		    	// The outer loop Not found
		    	return false;
		    }
		}
	
		// All server strings found 
		return true;
	}

    /**
     * Determine if a string is rejected 
     * 
     * @param input the string to test
     * @param m Strings, allow duplicates, '*' as first pattern rejects nothing
     * @param ignoreCase if == true ignore case
     * 
     * @return true if the string matches a reject pattern, or if there are no reject patterns. 
     * @exception Exception	if string is null&nbsp|&nbsp; 
     */
    public static boolean inputRejected(String input[], String[] m, boolean ignoreCase) throws Exception {
	
        if (m == null || m.length == 0) {
		    // No reject patterns - hence rejected
		    return true;
		}
	
		int i,j;
		String inp;
		String l2;
	
		// The wild star as first pattern rejects nothing
		if (m[0].equals("*")) {
			return false;
		}
		
		// Check all server input strings for match
		for (i=0; i<input.length; i++) {
		    // One input matching one pattern rejects the whole set; an empty input array is never
		    // rejected.
		    inp = input[i];
			inp = ignoreCase ? inp.trim().toLowerCase() : inp.trim();
		    // Check all reject filter strings against the server input
		    for (j=0; j<m.length; j++) {
				l2 = m[j];
			   	l2 = ignoreCase ? l2.trim().toLowerCase() : l2.trim();
				if (stringMatchWildcardPattern(inp, l2)) {
				    // Match found - rejected
			    	return true;
				}
		    }
		}
	
		// No server strings matching any reject patterns
		return false;
	}

    /**
     * Determine if a string matches a wildcard string pattern using Java regular expression
     * 
     * @param s the string to test
     * @param pattern the pattern string, where '*' matches any sequence of characters
     * 
     * @return true if the string match the pattern string. 
     */
    public static boolean stringMatchWildcardPattern(String s, String pattern) {
		// Only '*' is translated, so other regular-expression characters keep their meaning and
		// "a.c" also matches "abc". "*bcd*" becomes "^.*bcd.*$", which matches "abcde".
		pattern = "^"+pattern.replaceAll("\\*", ".\\*")+"$";
		return s.matches(pattern);
	}

    /**
     * Replace tab, carriage return and newline characters by blanks,
     * except inside single or double quotes.
     * 
     * The following holds for all replacements:
     *     newString.length() == oldString.length()
     * 
     * 
     * @param   s the string
     * @return  the replaced string
     * @exception  NullPointerException  if s is null
     */

    public static String replaceWhiteSpace(String s) {
     
		// Characters are only swapped in place, so the length never changes.
		StringBuilder sb = new StringBuilder(s);
		
		boolean insideSingle = false;
		boolean insideDouble = false;
		
		for (int i = 0; i < sb.length(); i++) {
		    switch (sb.charAt(i)) {
		    
			/* Track quotation marks */
		    case '"':
				// A quote kind only toggles outside the other kind, so an apostrophe within double
				// quotes does not flip insideSingle.
				if (!insideSingle)
					insideDouble = !insideDouble;
				break;

			case	'\'' :
				if (!insideDouble)
					insideSingle = !insideSingle;
				break;
				
			// Outside quotes each of these becomes one space: "a\tb" gives "a b", while "'a\tb'"
			// is kept.
			case '\r':
			case '\n':
			case '\t':
			    /* Switch control characters not inside quotations */
			    if (!insideSingle && !insideDouble)
			    	sb.setCharAt(i, ' ');
				break;
		    }
		}
		
		return sb.toString();
	}

    /** 
     * Map a filename into something legal on both Windows and Unix systems.
     * 
     * param filename The filename to map
     * returns The mapped filename
     */
    public static String mapFilename(String filename) {
		char UNDERSCORE = '_';
		// The extra 10 leaves room for the two-letter replacements that grow the buffer.
		StringBuilder sb = new StringBuilder(filename.length()+10);
		sb.append(filename);
		    
		// Replace danish characters
		StringUtils.replace(sb, "æ", "ae");
		StringUtils.replace(sb, "Æ", "AE");
		StringUtils.replace(sb, "ø", "oe");
		StringUtils.replace(sb, "Ø", "OE");
		StringUtils.replace(sb, "å", "aa");
		StringUtils.replace(sb, "Å", "AA");
		StringUtils.replace(sb, 'é', 'e');
		StringUtils.replace(sb, 'É', 'E');
		// Replace swedish characters
		StringUtils.replace(sb, "ä", "ae");
		StringUtils.replace(sb, "Ä", "AE");
		StringUtils.replace(sb, "ö", "oe");
		StringUtils.replace(sb, "Ö", "OE");
	    
		// The replacements above must run before this loop, which turns every remaining non-ASCII
		// character into an underscore; a letter such as 'ü' becomes '_'.
		for (int i = 0; i < sb.length(); i++) {
		    // Character.isLetterOrDigit is true for non-ASCII letters as well, so the ch > 127
		    // test is what keeps the result ASCII. '_' is rewritten to itself.
		    char ch = sb.charAt(i);
	
		    // Do not allow special characters
		    if (ch > 127 || !(Character.isLetterOrDigit(ch) || ch == '-' || ch == '.')) {
		    	// If characters not in [a-zA-Z0-9\-_.] (represented, above) then replace with underscore
		    	sb.setCharAt(i, UNDERSCORE);
		    }
		}	
		
		return sb.toString() ;
	}

    /**
     * Apply escaping for use in LOGENTRY column.
     * The escape character is backslash.
     * , is not escaped.
     * ; is escaped as \:
     * \ is escaped by \\
     */
    public static String logentryescape(String str) {
	assert str != null;
	// Counting first lets a string with nothing to escape come back as the same object, and sizes
	// the buffer exactly. Each escape adds one character, so "a;b\" (4 chars, 2 escapes) becomes
	// "a\:b\\" in 6.
	int escapechars=0;
	for (int i=0; i<str.length(); i++)
	{
	    char ch = str.charAt(i);
	    if (ch=='\\' || ch==';')
		escapechars++;
	}
	if (escapechars==0)
            return str; /* Nothing to escape */
	return _logentryescape(new StringBuilder(str.length()+escapechars), str).toString();
    }

    /**
     * Apply escaping for use in LOGENTRY column.
     * The escape character is backslash.
     * , is not escaped.
     * ; is escaped as \:
     * \ is escaped by \\
     */
    public static StringBuilder logentryescape(StringBuilder sb, String str) {
	assert sb != null;
	assert str != null;
	// Without escapes str is appended as is; the result equals what _logentryescape would append.
	int escapechars=0;
	for (int i=0; i<str.length(); i++)
	{
	    char ch = str.charAt(i);
	    if (ch=='\\' || ch==';')
		escapechars++;
	}
	if (escapechars==0)
            return sb.append(str); /* Nothing to escape */
	return _logentryescape(sb, str);
                	
    }

    /**
     * Apply escaping for use in LOGENTRY column.
     * The escape character is backslash.
     * The difference between this method and logentryescape,
     * is that this method doesn't check for nothing to escape first.
     * , is not escaped.
     * ; is escaped as \:
     * \ is escaped by \\
     */
    public static StringBuilder _logentryescape(StringBuilder sb, String str) {
	// ';' becomes "\:" and '\' becomes "\\"; every other character, including ',', is copied.
	for (int i=0; i<str.length(); i++)
	{
	    char ch = str.charAt(i);
	    if (ch=='\\')
		sb.append("\\\\");
	    else if (ch==';')
		sb.append("\\:");
	    else
		sb.append(ch);
	}
	return sb;
    }

    /**
     * Unescape for use in LOGENTRY column.
     * The escape character is backslash.
     * , is not escaped.
     * A single backslash is not escaped.
     * \\ is unescaped to single backslash
     * \: is unescaped to ;
     * \\ is unescaped to \
     * A single \ at the end of the string is not escaped.
     */
    public static String logentryunescape(String str){
	assert str != null;
	// Without a backslash the same string is returned. The output is never longer than str, so
	// str.length() is enough capacity.
	if (str.indexOf('\\')<0)
	    return str; /* Nothing to unescape */
	return _logentryunescape(new StringBuilder(str.length()), str).toString();
    }

    /**
     * Unescape for use in LOGENTRY column.
     * The escape character is backslash.
     * , is not escaped.
     * A single backslash is not escaped.
     * \\ is unescaped to single backslash
     * \: is unescaped to ;
     * \\ is unescaped to \
     * A single \ at the end of the string is not escaped.
     */
    public static StringBuilder logentryunescape(StringBuilder sb, String str){
	assert sb != null;
	assert str != null;
	if (str.indexOf('\\')<0)
	    return sb.append(str); /* Nothing to unescape */
	return _logentryunescape(sb, str);
    }

    /**
     * Unescape for use in LOGENTRY column.
     * The escape character is backslash.
     * , is not escaped.
     * A single backslash is not escaped.
     * \\ is unescaped to single backslash
     * \: is unescaped to ;
     * A single \ at the end of the string is not escaped.
     */
    public static StringBuilder _logentryunescape(StringBuilder sb, String str){
	// Escaped output always has ':' or '\' after each backslash, so unescaping it returns the
	// original string.
	for (int i=0; i<str.length(); i++)
	{
	    char ch = str.charAt(i);
	    if (ch=='\\')
	    {
		// The character after a backslash is taken literally, except ':', which gives ';'. So "\x"
		// yields "x", and a lone trailing backslash is kept.
		if (i+1 < str.length())
		{
		    if (str.charAt(i+1) == ':')
			sb.append(';');
		    else
			sb.append(str.charAt(i+1));
		}
		else
		    sb.append('\\');
		// Skips the escaped character; after a trailing backslash it just ends the loop.
		i++;
	    }
	    else
		sb.append(ch);
	}
	return sb;
    }

    /**
     * Parse a timestamp on the ISO 8601 format.
     * Not implemented; always returns null.
     * @param	time The ISO 8601 timestamp
     * @return	null
     */
    public static Timestamp parseISOTimestamp(String time){
    	return null;
	}

	/**
	 * Unit tester
	 */
    public static void main(String[] args) {
		// Prints true: "abcde" matches "*bcd*".
		String s,p1,p2,p3,p4;
		
		s = "abcde";
		p1 = "bcd";
		p2 = "abc";
		p3 = "*cde";
		p4 = "*bcd*";
	
		System.out.print(StringUtil.stringMatchWildcardPattern(s,p4));
	}
	

}
