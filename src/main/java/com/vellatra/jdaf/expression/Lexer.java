/*
 * Splits an expression string into Symbol objects one call at a time. Quoted text becomes string
 * Literals and numeric text becomes number Literals. Operators and keywords are mapped through a
 * per-instance symbol table, and any other word becomes a Function when '(' follows, otherwise a
 * Variable. Callers loop on nextSymbol while moreSymbols is true; every helper moves or reads the
 * shared cursor idx. lastStr and lastPos record the latest token for messages. Escaping settings
 * are copied from static defaults when each lexer is created, and the table can be extended or
 * emptied before tokens are read.
 */
package com.vellatra.jdaf.expression;

import java.util.Hashtable;

public class Lexer {
  /**
   * A separator ends the current token and is itself returned as a one-character token, unless it
   * starts one of the two-character operators checked in nextSymbol.
   */
  protected static final String STANDARD_SEPARATORS = "<=>()!&|*/+-,";
  protected static final String spaces = " \t\n\f\r";
  protected static boolean defaultUseEscaping = false;
  protected static char defaultEscapeChar = '\\';
  
  protected StringBuilder buffer = null;
  protected int idx = 0;
  protected FunctionManager funcMan = null;
  /**
   * Taken from the static defaults when the instance is created, so changing a default later does
   * not affect lexers that already exist.
   */
  protected boolean useEscaping = defaultUseEscaping;
  protected char escapeChar = defaultEscapeChar;
  protected String lastStr = "";
  protected int lastPos = 0;  
  protected Hashtable<String,Integer> symbolTable = null;
  protected String separators = STANDARD_SEPARATORS;
  
  
  public Lexer(String expr, FunctionManager funcMan) {
      this.funcMan = funcMan;
      // The text is trimmed, so a blank expression gives moreSymbols() == false straight away.
      buffer = new StringBuilder(expr.trim());
      idx = 0;
   
      //Symbol symbolTable
      if(symbolTable == null) {
        symbolTable = new Hashtable<String,Integer>(40);
        Hashtable<String,Integer> st = symbolTable;
        st.put(new String("*"), new Integer(Symbol.MULT));
        st.put(new String("/"), new Integer(Symbol.DIV));
        st.put(new String("+"), new Integer(Symbol.PLUS));
        st.put(new String("-"), new Integer(Symbol.MINUS));
        st.put(new String("="), new Integer(Symbol.EQ));
        st.put(new String("=="), new Integer(Symbol.EQ));
        st.put(new String(".EQ."), new Integer(Symbol.EQ));
        st.put(new String("<>"), new Integer(Symbol.NE));
        st.put(new String("!="), new Integer(Symbol.NE));
        st.put(new String(".NE."), new Integer(Symbol.NE));
        st.put(new String("<"), new Integer(Symbol.LT));
        st.put(new String(".LT."), new Integer(Symbol.LT));
        st.put(new String("<="), new Integer(Symbol.LE));
        st.put(new String(".LE."), new Integer(Symbol.LE));
        st.put(new String(">"), new Integer(Symbol.GT));
        st.put(new String(".GT."), new Integer(Symbol.GT));
        st.put(new String(">="), new Integer(Symbol.GE));
        st.put(new String(".GE."), new Integer(Symbol.GE));
        st.put(new String("IN"), new Integer(Symbol.IN));
        st.put(new String("LIKE"), new Integer(Symbol.LIKE));
        
        st.put(new String("("), new Integer(Symbol.LEFT_PAR));
        st.put(new String(")"), new Integer(Symbol.RIGHT_PAR));
        st.put(new String("NOT"), new Integer(Symbol.NOT));
        st.put(new String("AND"), new Integer(Symbol.AND));
        st.put(new String("OR"), new Integer(Symbol.OR));
        st.put(new String("!"), new Integer(Symbol.NOT));
        st.put(new String("&&"), new Integer(Symbol.AND));
        st.put(new String("||"), new Integer(Symbol.OR));
        // These three codes are not returned as Symbols; nextSymbol turns them into a true, a
        // false and a null Literal.
        st.put(new String("TRUE"), new Integer(904));
        st.put(new String("FALSE"), new Integer(903));
        st.put(new String("NULL"), new Integer(905));

        st.put(new String("IF"), new Integer(Symbol.IF));
        st.put(new String("THEN"), new Integer(Symbol.THEN));
        st.put(new String("ELSE"), new Integer(Symbol.ELSE));
        st.put(new String("ENDIF"), new Integer(Symbol.ENDIF));

        st.put(new String(","), new Integer(Symbol.COMMA));
      }    
 
  }
  
  public static void setDefaultUseEscaping(boolean use) {
    defaultUseEscaping = use;
  }
  public static boolean getDefaultUseEscaping() {
    return defaultUseEscaping;
  }
  public static void setDefaultEscapeChar(char escapeChar) {
    defaultEscapeChar = escapeChar;
  }
  public static char getDefaultEscapeChar() {
    return defaultEscapeChar;
  }
  public void setUseEscaping(boolean useEscaping) {
    this.useEscaping = useEscaping;
  }
  public void setEscapeChar(char escapeChar) {
    this.escapeChar = escapeChar;
  }
  public void setSeparators(String separators) {
    this.separators = separators;
  }
  public String lastString() {
    return lastStr;
  }
  public int lastPosition() {
    return lastPos;
  }
  public String expression() {
    return buffer.toString();
  }
  
  /**
   * Drops the built-in operators and keywords as well, so afterwards even "AND" or "(" is treated
   * as an ordinary word unless added again.
   */
  public void clearAllSymbols() {
    symbolTable = new Hashtable<String,Integer>(40);
  }

  /**
   * Stored trimmed and uppercased to match the uppercased lookup in nextSymbol. A name equal to an
   * existing entry replaces that entry's id.
   */
  public void addUserdefinedOperator(String SYMBOL, int id) throws ExprException {
      symbolTable.put(SYMBOL.trim().toUpperCase(),new Integer(id));
  }

  public boolean moreSymbols() {
    return idx < buffer.length();
  }

  public Symbol nextSymbol() throws ExprException {
    boolean finish = false;  
    String value = "";
    skipSpaces();
    // Recorded as a 1-based position of the token's first character.
    lastPos = idx + 1;  
    
    if(current() == '\'') {
      value = getLiteral(value, '\'');
      return new Literal(value);
    }
    if(current() == '"') {
      value = getLiteral(value, '"');
      return new Literal(value);
    }
    
    // Trace of "a<=b": the first call adds 'a', sees the separator '<' ahead and returns Variable
    // "a". The next call matches the pair "<=" and returns it whole. The last call returns "b".
    // Whitespace also counts as a separator, so it ends a word too.
    while(!(eof() || finish)){
      value += current();
      if((current() == '=' && next() == '=') || 
         (current() == '<' && next() =='=') ||
         (current() == '<' && next() =='>') ||
         (current() == '>' && next() =='=') ||
         (current() == '!' && next() =='=') ||
         (current() == '&' && next() =='&') ||
         (current() == '|' && next() =='|')) {
        goNext();
        value += current();
        finish = true;
      }else if(currentIsSeparator()) {
        finish = true;
      }
      goNext();
      // Stop before a following separator
      finish = finish || currentIsSeparator();
    }//while
    if(value != null)
      value = value.trim();
    // Leaves the cursor on the next token's first character, so moreSymbols turns false once only
    // trailing whitespace remains.
    skipSpaces();
      
    // An empty token can only come from reaching the end of the input; the caller gets null.
    if(value.length() <= 0) {
      lastStr = "";
      return null;
    }
    try{
        //Is number:
        double d = Double.parseDouble(value); //TODO: This is not locale sensitive yet (does not take , versus . into account)
        lastStr = value;
        return new Literal(d);
    }catch(NumberFormatException e){
      //Not a number:
      Object obj = symbolTable.get(value.toUpperCase());
      lastStr = value;
      if(obj == null){
        int i = 0;
        // Peeks past whitespace without moving the cursor, to see whether '(' follows the word.
        for (i = idx; i < buffer.length() && isSpace(buffer.charAt(i)); i++) {
          ;
        }
        // Without a function manager a word before '(' falls through to a Variable. An unknown
        // name is registered on first use, and if registration gives a negative index the word is
        // rejected with error code 2.
        if(i < buffer.length() && buffer.charAt(i) == '(' && funcMan != null) {
          if(funcMan.getFunctionIndex(value) > -1) {
            return new Function(value, funcMan);
          }else{
            // This local idx holds the registration index and hides the cursor field only inside
            // this block.
            int idx = funcMan.register(value);
            if(idx > -1)
              return new Function(value, funcMan);
            else
              throw new ExprException(2,
                "Invalid function: " + value);
          }
        }else
          return new Variable(value);
      }
      int type = ((Integer)obj).intValue();
      if(type == 904) {
        return new Literal(true);
      }else if(type == 903) {
        return new Literal(false);
      }else if(type == 905) {
        return new Literal();
      }
      return new Symbol(type);
    }
  }
  
  /**
   * A tripled quote ('''...''') lets single quote marks appear inside without escaping; otherwise
   * the text runs to the next matching quote. With escaping on, the escape char before a quote or
   * backslash is dropped and the following char kept: 'it\'s' gives it's. Unterminated text runs
   * to the end, since goNext stops at eof.
   */
  private String getLiteral(String value, char literalChar) {
    if(currentIsTripleChar(literalChar)) {
      goNext();
      goNext();
      goNext();
      while(!eof() && !currentIsTripleChar(literalChar)) {
        if(useEscaping && current() == escapeChar
           && needsEscaping(next())
           ) {
           goNext();
        }
        if(!eof()) {
          value = value + current();
          goNext();
        }
      }
      goNext();
      goNext();
      goNext();
    }else {
      goNext();
      while(!eof() && current() != literalChar) {
        if(useEscaping && current() == escapeChar
           && needsEscaping(next())
           ) {
           goNext();
        }
        if(!eof()) {
          value = value + current();
          goNext();
        }
      }  
      goNext();
    }
    skipSpaces();
    lastStr = value;
    return value;
  }
  
  protected void skipSpaces() {
    while(!eof() && currentIsSpace() )
        goNext();
  }
 
  protected boolean currentIsSpace() {
    return isSpace(current());
  }
    
  protected boolean isSpace(char c) {
    return spaces.indexOf(c) >= 0;
  }
  
  /**
   * Whitespace counts as a separator too, so a space ends a word just as an operator does.
   */
  protected boolean currentIsSeparator() {
    return spaces.indexOf(current()) >= 0 || separators.indexOf(current()) >= 0;
  }
  
  protected boolean currentIsTripleChar(char c) {
    return current() == c && next() == c && lookAhead(2) == c;
  }

  protected char current() {
    return lookAhead(0);
  }
  protected char next() {
    return lookAhead(1);
  }
  /**
   * Past the end it returns char 0, so look-ahead comparisons against real characters are false at
   * the end of input.
   */
  protected char lookAhead(int i) {
    if(idx+i < buffer.length()) {
      return buffer.charAt(idx+i);
    }else
      return (char) 0;
  }
  protected void goNext() {
    if(!eof()) 
      idx++;
  }
  /**
   * Only these three characters can be escaped, and the backslash stays escapable even when
   * another escape char is set. Before any other character the escape char is kept as ordinary
   * text.
   */
  protected boolean needsEscaping(char c) {
    return c == '\'' || c == '"' || c == '\\';
  }  
  
  protected boolean eof() {
    return idx >= buffer.length();
  }

  /**
   * Uses the static default escape char and prefixes each double and single quote; backslashes
   * already in the text are not doubled.
   */
  public static String escapeText(String s) {
    if(s != null) {
      s = s.replace("\"", defaultEscapeChar + "\"");
      s = s.replace("'", defaultEscapeChar + "'");
    }
    return s;
  }  
  
  /**
   * Small demo: lexes a single-quoted literal with escaped quotes, using escaping and no function
   * manager, and prints each token.
   */
  public static void main(String[] args) throws Exception {
    Lexer lexer = new Lexer("'Dette er en \\'prøve\\''", null);
    lexer.setUseEscaping(true);
    while(lexer.moreSymbols()) {
      System.out.println(lexer.nextSymbol().toValueSymbol().toLiteral().toString());
    }
  }
}
