package com.vellatra.cbinfo.session.server;

import com.vellatra.jdaf.expression.ParamAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.xml.TextReplacerInterface;

/**
 * Replaces text in XML documents as they are parsed. <br>
 * The engine watches for [expression: and ] elements.<br>
 * <code>For instance [expression:[param:fact. fact vat]]</code> is
 * translated into whatever 'fact vat' translates into. This maps to a site
 * specific vat percentage '1.25' perhaps.<br>
 * The class is build for {@link TextReplacerInterface} usage. So the application 
 * control the actual replacer that maps param: codes and env: codes. This class
 * solely resolve expressions.
 */
public class ExpressionReplacer implements TextReplacerInterface {

    private TextReplacerInterface next = null;

    private ParamAdapter paramAdapter = null;
    
    /**
     * Constructor.
     * @param param Context param reference.
     * @param next Reference to next text element, which will translate some
     * of available info into text to the extend the TextReplacer handles.
     */
    public ExpressionReplacer(JDAFParam param, TextReplacerInterface next) {
        
        paramAdapter = new ParamAdapter(param);
        this.next = next;
        
    }
    
    /**
     * Interface implementation
     */
    public String replace(String oldText) throws Exception {

        // A null text is returned as null without reaching the next replacer.
        if (oldText == null) return null;
        
        String text = oldText;
        
        // At most 10 expressions are resolved per call. A result that itself contains
        // "[expression:" is scanned again on the next pass, and the cap bounds that re-expansion.
        int from = 0;
        for (int i=0; i<10; i++) {
            
            int start = text.toLowerCase().indexOf("[expression:", from);
            
            if (start < 0) break;
            
            // 12 is the length of "[expression:". stop is the first ']' after the tag, shifted
            // back to an index in text. For "a[expression:x]b", start=1 and stop=1+1+12=14.
            int stop = text.substring(start+12).indexOf("]");
            
            if (stop < 0) break;
            stop += start + 12;

            String value = text.substring(start+12, stop);
            
            // An empty body leaves the text unchanged.
            if (value != null && value.length() > 0) {
                StringExpression expr = new StringExpression(value);
                value = expr.evaluate(paramAdapter);
                text = text.substring(0, start)+value+text.substring(stop+1);
            } else {
                from = stop + 1;
            }
            
        }
        
        // Expressions are resolved before the next replacer runs, so param: and env: codes left in
        // the result are handled there.
        if (next != null) return next.replace(text);
        else return text;
        
    }
   
}
