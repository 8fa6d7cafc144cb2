package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.jdaf.expression.ParamAdapter;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.xml.TextGuardInterface;

/**
 * Guards text fragments in XML as they are parsed.<br>
 * It supports nested usage. The engine watches for [IF: and ] 
 * (or {{IF: and }}) elements and resolves them to true and false. The text 
 * following the [IF: ] element is used only when the
 * guard evaluates to true, until the matching [ENDIF].<br>
 * For instance, if api.product=LS, then
 * <code>[IF:[param:api.product] eq "LS"]The system is ExampleProduct[ENDIF]</code>
 * would use the 'The system is ExampleProduct' text, and otherwise not.
 */
public class ParamGuard implements TextGuardInterface {
    
    ParamAdapter paramAdapter = null;
    
    /**
     * A stack of at most 100 nested flags. index is the top, and reset puts true at the bottom.
     */
    boolean[] useText = new boolean[100];
    int index = -1;
    
    public ParamGuard(CBInfoParam param) throws Exception {
        
        paramAdapter = new ParamAdapter(param);
        reset();
        
    }
    
    /**
     * Interface implementation.
     */
    public boolean use(String text) throws Exception {
        
        try {
        
            String s = text.toLowerCase(); 
            // ENDIF is tested first, so a fragment holding both IF and ENDIF closes the innermost
            // guard. Marker fragments themselves are never used.
            if (s.indexOf("[endif]") >= 0 || s.indexOf("{{endif}}") >= 0) {
                pop();
                return false;
            }
            
            int offset = -1;
            int start = s.indexOf("[if:");
            int stop = -1;
            
            if (start >= 0) {
                stop = s.indexOf("]");
                // 4 is the length of "[if:", and 5 below is the length of "{{if:". stop is the
                // first closing bracket anywhere in the fragment.
                offset = 4;
            } else {
                start = s.indexOf("{{if:");
                if (start >= 0) {
                    stop = s.indexOf("}}");
                    offset = 5;
                }
            }
            
            
            // A fragment with no complete IF uses the flag currently on top of the stack.
            if (start < 0 || stop < 0 || stop <= start -5) {
                return look();
            } else {
                
                Predicate usePredicate = new Predicate(text.substring(start+offset, stop));
                // The pushed flag is the predicate's own result, not combined with outer guards.
                push (usePredicate.evaluate(paramAdapter)); 
                return false;
                
            }
            
        } catch (Exception e) {
        	// On any error the fragment is logged and used.
        	new JdafLogger(ParamGuard.class).error("Error evaluating expression: "+text+". "+e);
            return true;
        }
        
    }
    
    /**
     * Clears all nesting and pushes the base flag true, so text outside any guard is used.
     */
    public void reset() {
        index = -1;
        push(true);
    }
    
    /**
     * Pushes flag to stack.
     * @param b Flag to push onto the stack.
     */
    private void push(boolean b) {

        // Once 100 levels are reached, further pushes are ignored.
        if (index < useText.length -1) {
            index++;
            useText[index] = b;
        }

    }
    
    /**
     * Pops the next flag of stack.
     * @return If available the flag indication whether to trasnlate a 
     * fragment or not. If not available true is returned.
     */
    private boolean pop() {
        
        boolean b = true;
        
        // Popping the base flag leaves index at -1, after which look and pop return true.
        if (index < useText.length && index >= 0) {
            b = useText[index];
            index--;
        }
        return b;
    }
    
    /**
     * Reads but keep the conditional in the stack.
     * @return If available the flag indication whether to trasnlate a 
     * fragment or not. If not available true is returned
     */
    private boolean look() {
        
        boolean b = true;
        
        if (index < useText.length && index >= 0) b = useText[index];

        return b;
    }

}
