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
                stop = closingBracket(s, start + 4);
                // 4 is the length of "[if:", and 5 below is the length of "{{if:". stop is the
                // closing bracket matching the opening one, skipping nested brackets.
                offset = 4;
            } else {
                start = s.indexOf("{{if:");
                if (start >= 0) {
                    stop = s.indexOf("}}", start + 5);
                    offset = 5;
                }
            }
            
            
            // A fragment with no complete IF uses the flag currently on top of the stack.
            if (start < 0 || stop < 0 || stop <= start -5) {
                return look();
            } else {
                
                // The pushed flag is the predicate's result combined with the enclosing guard.
                // A flag is always pushed, so the matching ENDIF keeps the nesting balanced.
                boolean flag = look();
                try {
                    Predicate usePredicate = new Predicate(text.substring(start+offset, stop));
                    flag = flag && usePredicate.evaluate(paramAdapter);
                } finally {
                    push (flag);
                }
                return false;
                
            }
            
        } catch (Exception e) {
        	// On any error the fragment is logged and used.
        	new JdafLogger(ParamGuard.class).error("Error evaluating expression: "+text+". "+e);
            return true;
        }
        
    }
    
    /**
     * Finds the closing bracket matching an opening one, skipping nested bracket pairs.
     * @return The index of the matching ']' or -1 if there is none.
     */
    private static int closingBracket(String s, int from) {
        int depth = 0;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                if (depth == 0) return i;
                depth--;
            }
        }
        return -1;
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
