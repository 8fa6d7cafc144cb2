package com.vellatra.cbinfo.language;

import com.vellatra.cbinfo.servlet.adminservlet.HtmlUtils;
import com.vellatra.cbinfo.servlet.adminservlet.XmlUtils;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.xml.XmlWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The Class LanguageBundle.
 */
public class LanguageBundle extends ResourceBundle {

	/**
	 * These are the column names read from each Row in addFromIterator.
	 */
	public final static String KEY = "key";
    public final static String VALUE = "value";

    /** The values. */
    private HashMap<String, String> values = new HashMap<String, String>();
	
    /** The source. */
    private HashMap<String, String> source = new HashMap<String, String>();    

    /**
     * Instantiates a new language bundle.
     */
    public LanguageBundle() {
		super();
    }

    /* (non-Javadoc)
     * @see java.util.ResourceBundle#getKeys()
     */
    @Override
	public Enumeration<String> getKeys() {
	    // Enumerates a copy of this bundle's own keys only; parent bundle keys are not included.
	    Iterator<String> iter = values.keySet().iterator();
    	
    	Vector<String> codes = new Vector<String>();
    	while (iter.hasNext()) {
    		codes.add(iter.next());
		}
    	    	
		return codes.elements();
	}

    /* (non-Javadoc)
     * @see java.util.ResourceBundle#handleGetObject(java.lang.String)
     */
    @Override
	protected Object handleGetObject(String key) {
    	// Keys are lower-cased on both store and lookup, so "Standard.OK" and "standard.ok" are
    	// the same entry.
    	return values.get(key.toLowerCase());
    }

	/**
     * Adds the string.
     *
     * @param key the key
     * @param text the text
     * @param source the source
     * @throws Exception the exception
     */
    public void addString(String key, String text, String source) throws Exception {
    	// An existing key is replaced along with its source, so the last load of a key wins.
    	values.put(key.toLowerCase(),text);
    	this.source.put(key.toLowerCase(),source);
    }

    /**
     * Gets the source.
     *
     * @param key the key
     * @return the source
     */
    public String getSource(String key) {
    	return source.get(key.toLowerCase());
    }
    
    /**
     * Adds a text-row collection to the collection.
     * 
     * @param datasourceIterator	an iterator with a collection of texts.
     * @param source	the source of the texts (a file).
     * @throws Exception
     */
    public void addFromIterator(com.vellatra.cbinfo.datasource.interfaces.Iterator datasourceIterator, String source) throws Exception {
    	while (datasourceIterator.hasNext()) {
    		Row r = (Row)datasourceIterator.next();
    		
    		// Every row is added under this same source, which later lookups report.
    		addString(r.column(KEY).toString(), r.column(VALUE).toString(), source);
		}
    	datasourceIterator.close();
    }
    
    /**
     * Delete string.
     *
     * @param key the key
     * @throws Exception the exception
     */
    public void deleteString(String key) throws Exception {
    	values.remove(key.toLowerCase());
    	source.remove(key.toLowerCase());
    }
    
    /**
     * Gets a string form the resource and fills placeholders with parameters.
     *
     * @param key the key
     * @param params the params
     * @return the string with placeholders
     * @throws MissingResourceException the missing resource exception
     */
    public String getStringWithPlaceholders(String key, String[] params) throws MissingResourceException {
        try {
        	String t = getString(key);
        	// Placeholders are 1-based and both [n] and {n} forms are replaced, e.g. "{1} of [2]"
        	// with {"a","b"} gives "a of b". Replacement is sequential, so a parameter containing
        	// "[2]" is itself replaced by the next parameter.
        	for (int i=0; ((params!=null)&&(i<params.length)); i++) {
                t = StringUtil.replaceAllIgnoreCase(t, "["+(i+1)+"]", params[i]);
                t = StringUtil.replaceAllIgnoreCase(t, "{"+(i+1)+"}", params[i]);
        	}
        	return t;
        } catch (MissingResourceException e) {
			// If not found -> check if we can use a default text
			try {
	        	// A missing key falls back to the "*" entry, without placeholder filling; if "*"
	        	// is missing too, the exception for the original key is rethrown.
	        	return super.getString("*");
			} catch (MissingResourceException e2) {
				throw e;
			}
        }
    }

	/**
	 * Afterwards both maps are null, so any further lookup or add throws NullPointerException.
	 */
	public void remove() throws Exception {
    	values.clear();
    	values = null;
    	source.clear();
    	source = null;
	}
	
	public void exportAsXml(File file) throws Exception {
		StringBuilder sb = new StringBuilder(4096);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<properties>\n");

		Enumeration<String> iter = getKeys();
        List keyList =  Collections.list(iter);
		// Keys are sorted so repeated exports give the same order.
		Collections.sort(keyList);
		Enumeration<String> sortedIter = Collections.enumeration(keyList);
		while (sortedIter.hasMoreElements()) {
			String key=sortedIter.nextElement();
			String value = getString(key);
			sb.append("    <entry key=\""+HtmlUtils.attrescape(key)+"\">"+XmlUtils.xmlescape(value)+"</entry>\n");
		}
		sb.append("</properties>\n");
		
		XmlWriter xmlWriter = new XmlWriter(file);
		xmlWriter.writeXml(sb.toString());
	}
	
	public void exportAsProperties(File file) throws Exception {
		StringBuilder sb = new StringBuilder(4096);

		Enumeration<String> iter = getKeys();
        List keyList =  Collections.list(iter);
		Collections.sort(keyList);
		Enumeration<String> sortedIter = Collections.enumeration(keyList);
		while (sortedIter.hasMoreElements()) {
			String key=sortedIter.nextElement();
			String value = getString(key);
			sb.append(escapeProperty(key, true)+"="+escapeProperty(value, false)+"\n");
		}
		
		// ISO-8859-1 is the encoding java.util.Properties.load(InputStream) reads.
		Charset charset = Charset.forName("ISO-8859-1");
		FileOutputStream fos = new FileOutputStream(file);
		OutputStreamWriter osw = new OutputStreamWriter(fos,charset);
		BufferedWriter bw = new BufferedWriter(osw);
		bw.write(sb.toString());
		// Closing the BufferedWriter flushes it and closes the wrapped streams.
		bw.close();
		bw=null;
	}

	private static String escapeProperty(String s, boolean isKey) {
		StringBuilder out = new StringBuilder(s.length() * 2);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				case '\f': out.append("\\f"); break;
				case '=': case ':': case '#': case '!': out.append('\\').append(c); break;
				case ' ':
					if (isKey || i == 0) out.append('\\');
					out.append(c);
					break;
				default:
					if (c < 0x20 || c > 0x7e) out.append(String.format("\\u%04X", (int) c));
					else out.append(c);
			}
		}
		return out.toString();
	}

}
