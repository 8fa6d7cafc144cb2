package com.vellatra.jdaf.request.pub;

/**
 * Constants of the request layer.
 */
public class JDAFRequestConst {

    /**
     * Result passing of a CompositeRequest: no request gets a result of the requests before it.
     */
    public static final int SEMANTICS_NONE = 0;

    /**
     * Result passing of a CompositeRequest: each request gets the output of the request just
     * before it (null for the first). This is the default of a page.
     */
    public static final int SEMANTICS_LAST = 1;

    /**
     * Result passing of a CompositeRequest: each request gets a PComposite holding the outputs of
     * all requests before it, in order.
     */
    public static final int SEMANTICS_ALL = 2;

    /**
     * Short names of the semantics, indexed by their values. A page names one in its
     * "resultpassing" attribute.
     */
    public static final String[] shortSemanticsNames = {"none", "last", "all"};
}
