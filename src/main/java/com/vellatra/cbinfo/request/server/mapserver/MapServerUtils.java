/*
 * Provides static helpers for building MapServer requests: it reads version settings from the
 * global parameter store, quotes strings for MapServer expressions, lowercases bracketed field
 * references, writes environment entries as shell lines and masks a password in connection text.
 * The major, minor and patch getters all go through parseIntegerParam, which turns a missing or
 * non-numeric setting into a configuration error. quoteMapserverString picks between version-5 and
 * version-6 quoting by the major number. No state is kept between calls.
 */
package com.vellatra.cbinfo.request.server.mapserver;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.exception.CbinfoConfigurationException;

/**
 * Utility class with a few methods needed for connecting to MapServer.
 * 
 */
public class MapServerUtils {

	/**
	 * Default resolution for MapServer, in pixels per inch.
	 */
	public static final double MAPSERVER_DEFAULT_PPI = 72.0;

	private MapServerUtils() {
	}

	public static String mapserverVersion() throws Exception {
		return GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.version");
	}


	/**
	 * Parse a parameter value to an integer
	 * @param param name of the parameter
	 * @return value as an integer
	 */
	private static int parseIntegerParam( String param ) throws CbinfoConfigurationException  , Exception  {
		// A null value means the parameter is not configured at all, which is reported separately
		// from a badly formatted one.
		String value = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue(param);
		if ( value == null ) {
			throw new CbinfoConfigurationException( "Parameter '" + param + "' is required, but not defined.");
		}
		int i = 0 ;
		try {
			i = Integer.parseInt ( value );
		}
		catch ( NumberFormatException nfe ) {
			// Text such as "6a" fails parsing and is rethrown as a configuration error that names
			// both the parameter and its value.
			throw new CbinfoConfigurationException( "Parameter '" + param + "' is not a valid integer (value: '" + value + "')" );
		}
	
		return i;
	}


	public static int mapserverVersionMajor() throws Exception  , NumberFormatException {
		return parseIntegerParam( "cbinfo.mapserver.version.major" );
	}

	
	public static int mapserverVersionMinor() throws Exception  , NumberFormatException {
		return parseIntegerParam( "cbinfo.mapserver.version.minor" );
	}


	public static int mapserverVersionPatch() throws Exception  , NumberFormatException {
		return parseIntegerParam( "cbinfo.mapserver.version.patch" );
	}


	/*
	 * Quoting for Mapserver < 6
	 */
	public static String quoteMapserver5String( String str ) {
		// No escaping is done here; only the outer quote type changes, so abc becomes "abc" and
		// a"b becomes 'a"b'.
		if ( str.indexOf( '"' ) >= 0 ) {
			// If string contains doublequote characters, use single quotes
			return '\'' + str + '\'';
		}
		return '"' + str + '"';
	}


	public static String quoteMapserverString( String exp, int major ) {
		// For version 6 and later the text is escaped and then wrapped in double quotes, so a"b
		// becomes "a\"b".
		if ( major >= 6 ) {
			return '"' + quoteMapserver6StringDouble( exp ) + '"';
		}
		return quoteMapserver5String( exp );
	}


	public static String quoteMapserver6StringDouble( String text ) {
		// When there is nothing to escape, the input string is returned as is and no builder is
		// created.
		if ( ! mustQuoteStringDouble( text ) ) {
			return text;
		}
		// The extra 20 characters of capacity leave room for the backslashes that escaping adds.
		return _quoteStringDouble( new StringBuilder ( text.length( ) + 20 ), text ).toString( );
	}


	/**
	 * Appends to the caller's builder and returns that same builder, so calls can be chained.
	 */
	public static StringBuilder quoteMapserver6StringDouble( StringBuilder sb, String text ) {
		if ( ! mustQuoteStringDouble( text ) ) {
			return sb.append( text );
		}
		return _quoteStringDouble( sb, text );
	}


	private static StringBuilder _quoteStringDouble( StringBuilder sb, String str ) {
		for ( int i = 0; i < str.length( ); i++ ) {
			char ch = str.charAt( i );
			// Each double quote and backslash gets a backslash in front of it, so a\b becomes
			// a\\b.
			if ( ch == '"' ) {
				sb.append( "\\\"" );
			} else if ( ch == '\\' ) {
				sb.append( "\\\\" );
			} else {
				sb.append( ch );
			}
		}
		return sb;
	}


	private static boolean mustQuoteStringDouble( String str ) {
		return str.indexOf( '\\') >= 0 || str.indexOf( '"' ) >= 0;
	}


	public static String lowercaseFieldReferences(String exp) {
		if ( exp.indexOf( '[' ) < 0 ) {
			return exp;
		}
		StringBuilder sb = new StringBuilder ( exp );
		// NONE means outside any brackets and '[' means inside a field reference.
		final char NONE = 0; 
		final char INSIDE_FIELD_REFS = '[';
		char state = NONE;
		for ( int i = 0; i < sb.length( ); i++ ) {
			switch ( state ) {
			case NONE:
				if ( sb.charAt( i ) == '[' ) {
					state = INSIDE_FIELD_REFS;
				}
				break;
			case INSIDE_FIELD_REFS:
				// Every character after '[' up to and including ']' is lowercased, so "[NAME] =
				// 'X'" becomes "[name] = 'X'". A '[' inside a reference is simply lowercased, and
				// an unclosed '[' lowercases the rest of the string.
				sb.setCharAt( i, Character.toLowerCase( sb.charAt( i ) ) );
				if ( sb.charAt( i ) == ']' ) {
					state = NONE;
				}
				break;
			default:
				assert false;
			}
		}
		return sb.toString( );
	}


	public static String environmentToString( String[] env ) {
		StringBuilder sb = new StringBuilder ( 300 );
		// Each entry becomes one line, so {"A=1"} gives "export A=1\n" outside Windows and "set
		// A=1\n" on Windows.
		String setCommand = GlobalRessources.isWindows( ) ? "set " : "export ";
		for ( String s: env ) {
			sb.append( setCommand );
			sb.append( s );
			sb.append( '\n' );
		}
		return sb.toString( );
	}


	/**
	 * Hides the first password in DB connection strings so that it is not
	 * displayed during debugging.
	 */
	public static String hidePassword(String mesg)
	{
		// The search is case sensitive, and only the first "pwd=" is considered.
		int idx = mesg.indexOf("pwd=");
		if( idx >= 0 )
		{
			int end = mesg.indexOf(";", idx);
			// Without a ';' after "pwd=", the message is returned unchanged.
			if( end >= 0 )
			{
				StringBuilder sb = new StringBuilder(mesg);
				// The replaced range runs from "pwd=" through the ';', so "pwd=sekrit;" becomes
				// "pwd=*****;".
				sb.replace(idx, end+1, "pwd=*****;");
				return sb.toString();
			}
		}
		return mesg;
	}

}
