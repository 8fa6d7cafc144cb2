/*
 * Maps numeric message codes to fixed English texts through a static table that is filled once
 * when the class loads and that getText reads.
 */
package com.vellatra.cbinfo.global;

import java.util.Hashtable;

/**
 *
 * Get messages like errors, info...
 *
 */
public class Messages {

/**
 * Messages/errors
 */
    public static final int OK                  = 0;
    public static final int NO_ROWS             = 1001;
    public static final int TO_MANY_ROWS        = 1002;

    public static Messages instance = null;

    private static Hashtable messageText = new Hashtable();

    // text initialisation
    static {
        messageText.put(new Integer(OK), "Ok");
        messageText.put(new Integer(NO_ROWS), "No rows");
        messageText.put(new Integer(TO_MANY_ROWS), "To many rows");

    }

    public Messages getInstance() {
        if (instance == null) {
            instance = new Messages();
        }
        return instance;
    }

    public String getText(int code) {

        // Unknown codes give null, since the table holds only OK, NO_ROWS and TO_MANY_ROWS.
        String text = (String)messageText.get(new Integer(code));
        return text;
    }
}
