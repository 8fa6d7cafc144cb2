package com.vellatra.jdaf.request.pub;

/**
 * Error raised by the request layer. An exception can be chained to a following one with
 * setNext; PrintException prints the whole chain.
 */
public class ReqException extends Exception {

    private static final long serialVersionUID = 1L;

    private Throwable next = null;

    public ReqException(String message) {
        super(message);
    }

    public ReqException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The next exception of the chain, or null.
     */
    public Throwable next() {
        return next;
    }

    public void setNext(Throwable next) {
        this.next = next;
    }
}
