/*
 * Splits URLs into protocol, host name and remainder, and converts between site and server host
 * names by adding or removing "-srv" on the first DNS label of the host. The parsing helpers are
 * stateless. makeServerName and makeSiteName rebuild the URL as protocol + changed host +
 * remainder, and each returns its input unchanged when it is already in the target form.
 */
package com.vellatra.jdaf.global;

/**
 * Helpers for splitting URLs and converting between site host names
 * and server host names (first DNS label ending in "-srv").
 */
public class SSOUtils
	{
	
	public static final String SERVER_SUFFIX = "-srv";

	private SSOUtils()
		{
		// Nothing to do here - just make sure that we don't create this object.
		}
	
	public static String getProtocol(String url)
		{
		assert (url != null) : "Null parameter not allowed";
		String result;
		// The result keeps the "://" and is "" when there is no scheme, so callers can concatenate
		// it directly.
		int idx = url.indexOf("://");
		if (idx >= 0)
			{
			result = url.substring(0, idx + "://".length());
			}
		else
			{
			result = "";
			}
		return result;
		}
	
	public static String getHostname(String url)
		{
		assert (url != null) : "Null parameter not allowed";
		int begin = url.indexOf("://");
		if (begin >= 0)
			{
			begin += "://".length();
			}
		else
			{
			begin = 0;
			}
		// Both indexes are relative to begin, which is why the substrings below add begin back.
		int end = url.substring(begin).indexOf(':');
		int slash = url.substring(begin).indexOf('/');
		if (end >= 0 && (slash < 0 || end < slash))
			{
			return url.substring(begin, begin + end);
			}
		end = url.substring(begin).indexOf('/');
		if (end >= 0)
			{
			return url.substring(begin, begin + end);
			}
		return url.substring(begin);
		}
	
	public static String getFirstDnsLabel(String domain)
		{
		assert (domain != null) : "Null parameter not allowed";
		String result;
		int idx = domain.indexOf('.');
		if (idx < 0)
			{
			result = domain;
			}
		else
			{
			result = domain.substring(0, idx);
			}
		return result;
		}
	
	public static String getAllButFirstDnsLabel(String domain)
		{
		assert (domain != null) : "Null parameter not allowed";
		String result;
		// With no dot the result is "", which the make methods test so they don't emit a stray
		// dot.
		int idx = domain.indexOf('.');
		if (idx < 0)
			{
			result = "";
			}
		else
			{
			result = domain.substring(idx + 1);
			}
		return result;
		}
	
	public static String getRemainder(String url)
		{
		assert (url != null) : "Null parameter not allowed";
		int begin = url.indexOf("://");
		if (begin >= 0)
			{
			begin += "://".length();
			}
		else
			{
			begin = 0;
			}
		int end = url.substring(begin).indexOf(':');
		int slash = url.substring(begin).indexOf('/');
		if (end >= 0 && (slash < 0 || end < slash))
			{
			// The remainder starts at that same colon or slash, so the example above gives
			// ":8080/x", and a bare host gives "".
			return url.substring(begin + end);
			}
		end = url.substring(begin).indexOf('/');
		if (end >= 0)
			{
			return url.substring(begin + end);
			}
		return "";
		}
	
	public static boolean isServerName(String url)
		{
		// Only the first label is tested, ignoring case, so "WWW-SRV.a.dk" counts as a server
		// name.
		return getFirstDnsLabel(getHostname(url)).toLowerCase().endsWith(SERVER_SUFFIX);
		}
	
	public static String makeServerName(String name)
		{
		String result;
		if (isServerName(name))
			{
			result = name;
			}
		else
			{
			String method = getProtocol(name);
			String host = getHostname(name);
			String first = getFirstDnsLabel(host);
			String rest = getAllButFirstDnsLabel(host);
			String remaining = getRemainder(name);
			if (rest.isEmpty())
				{
				result = method + first + SERVER_SUFFIX + remaining;
				}
			else
				{
				result = method + first + SERVER_SUFFIX + "." + rest + remaining;
				}
			}
		return result;
		}
	
	public static String makeSiteName(String name)
		{
		String result;
		if (!isServerName(name))
			{
			result = name;
			}
		else
			{
			String method = getProtocol(name);
			String host = getHostname(name);
			String first = getFirstDnsLabel(host);
			String rest = getAllButFirstDnsLabel(host);
			String remaining = getRemainder(name);
			// isServerName has shown that first ends with the suffix, ignoring case, so cutting
			// its length turns "WWW-SRV" into "WWW".
			String base = first.substring(0, first.length() - SERVER_SUFFIX.length());
			result = method + base + (rest.isEmpty() ? "" : "." + rest) + remaining;
			}
		return result;
		}
	
	}
