package com.vellatra.cbinfo.language;

import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.xml.TextReplacerInterface;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * This class is able to replace text.
 * References to text keys (as [text:standard.ok]) are replaced by the text from a LanguageBundle.
 *  
 * To prevent endless replacing (circular texts) the number of replacements is limited.  
 */
public class TextReplacer implements TextReplacerInterface {

	private static final JdafLogger logger = new JdafLogger(TextReplacer.class);
	
	private LanguageBundle res = null;
	private TextReplacerInterface next = null;
	
	/**
	 * 	This text replacer just replace simple text blocks.
	 * 
	 */
	public TextReplacer(LanguageBundle res) {
		this.res=res;
	}

	/**
	 * 	This text replacer replaces simple text blocks and passes the result on to the next text replacer.
	 * 
	 * @param res	the LanguageBundle to get the text from
	 * @param next	the text replacer applied afterwards
	 */
	public TextReplacer(LanguageBundle res, TextReplacerInterface next) {
		this(res);
		this.next=next;
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.vellatra.jdaf.xml.TextReplacerInterface#replace(java.lang.String, java.lang.String)
	 */
	public String replace(String oldText, String source) throws Exception {
		
		if (oldText==null) return null;
		
		int start;
		int stop;
		String text = oldText;

		// At most 10 references are replaced per call, which stops circular texts. Any reference
		// left after that stays literal.
		for (int i=0; i<10; i++) {	
		
			start=text.indexOf("[text:");
		
			if (start<0) break;
			// stop is relative to the text after "[text:". In "a [text:x.y] b", start=2 and the
			// index is 3, so stop=3+8=11 and the key is "x.y".
			stop=text.substring(start+6).indexOf(']');
			if (stop<0) break;
			stop+=start+6;
					
			String key = text.substring(start+6,stop);
			// An empty key "[text:]" leaves the text unchanged, so the same spot is found again
			// and references after it are never reached.
			if (key!=null && key.length()>0) {
				try {
					String value = res.getString(key);
					text = text.substring(0,start)+value+text.substring(stop+1);
					// Local variables are replaced across the whole text after each substitution.
					text = GlobalRessources.getInstance().getCBInfoParam().replaceLocalVars(text);
				} catch (MissingResourceException e) {
					logmissingtext(key, source);
					// A missing key stops all further replacement in this text.
					break;
				}
			} 
		}

		// The next replacer runs even when the loop stopped early.
		if (next!=null) {
			return next.replace(text, source);
		}
		return text;
	}
	
	/**
	 * General logging function for missing texts.
	 *
	 * @param key the key
	 * @param source the source of the text
	 */
	private static void logmissingtext(String key, String source) {
		// Keys ending in ".description" are not logged when missing.
		if (!key.endsWith(".description")) { 
			logger.warn("'[text:"+key+"]' has no definition!"+ (source!=null ? " (in '"+FileNames.replaceWrongSeparators(source)+"')" : "") );
		}
	}
	
	public static void main(String[] args) throws Exception {
		
		LanguageBundle res = new LanguageBundle();
		res.addString("standard.ok", "ok", "test");
		res.addString("standard.cancel", "afbryd", "test");
		
		TextReplacer dr = new TextReplacer(res);
		
		System.out.println(dr.replace("Tryk på [text:standard.ok] eller [text:standard.cancel]", null));
		
		System.out.println(Locale.getDefault());
	}

	
}
