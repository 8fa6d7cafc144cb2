/*
 * Rewrites a parsed MapServer map DOM in place, walking down from the document's first child. The
 * recursive rewrite passes each layer's trimmed type attribute down to nested style elements and
 * hands style and label elements to their own rewriters, which do not descend further. In line and
 * polygon layers, a style whose symbol is circle or has a known pattern gets its symbol and size
 * replaced by pattern and width elements. Label background settings become appended style
 * elements. getTextTrimmed reads the element text that drives every decision and throws on any
 * child it cannot read as text.
 */
package com.vellatra.cbinfo.request.server.mapserver;

import com.vellatra.cbinfo.exception.CbinfoUnsupportedMapserverDOMNodeException;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.log.server.JdafLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DOMRewriter
{
    private static final JdafLogger logger = new JdafLogger(DOMRewriter.class);

    private DOMRewriter() {}

    /**
     * The walk starts at the document's first child and visits only that node's descendants, so
     * the root's own name is never matched against layer, style or label.
     */
    public static void rewrite(Document doc) throws Exception
    {
        Node node = doc;
        int type = node.getNodeType();

        if (type == Node.DOCUMENT_NODE)
        {
            node = node.getFirstChild();
            type = node.getNodeType();
        }

        // No layer encloses the top level, so styles found outside any layer get a null type and
        // rewritestyle leaves them unchanged.
        DOMRewriter.rewrite(doc, node, null);
    }

    protected static void rewrite(Document doc, Node node, String layertype) throws Exception
    {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                if (child.getNodeName().equalsIgnoreCase("layer")) //$NON-NLS-1$
                {
                    // A layer starts a fresh context: its own type attribute, or null if it has
                    // none, replaces the inherited one for everything beneath it.
                    rewrite(doc,child, DOMRewriter.getLayerType(child));
                }
                else if (child.getNodeName().equalsIgnoreCase("style")) //$NON-NLS-1$
                {
                    // Style and label elements are handed off and not recursed into, so any style
                    // or label nested inside them is never visited.
                    rewritestyle(doc, child, layertype);
                }
                else if (child.getNodeName().equalsIgnoreCase("label")) //$NON-NLS-1$
                {
                    rewritelabel(doc, child);
                }
                else
                {
                    rewrite(doc,child, layertype);
                }
            }
        }
    }

    private static String getLayerType(Node node) throws Exception
    {
        NamedNodeMap attr = node.getAttributes();
        // Non-element nodes return null attributes, which count as zero so the method returns
        // null.
        int len = (attr == null) ? 0 : attr.getLength();

        for (int i = 0; i < len; ++i)
        {
            Node item = attr.item(i);

            if (item.getNodeName().equalsIgnoreCase("type")) //$NON-NLS-1$
            {
                return item.getNodeValue().trim();
            }
        }

        return null;
    }

    protected static void rewritestyle(Document doc,Node node, String layertype) throws Exception
    {
        assert node.getNodeName().equalsIgnoreCase("style"); //$NON-NLS-1$

        // Case-insensitive match, so a null or missing layer type also returns here.
        if (!"line".equalsIgnoreCase(layertype) && !"polygon".equalsIgnoreCase(layertype)) //$NON-NLS-1$ //$NON-NLS-2$
        {
            return;
        }

        boolean symbolmatched = false;
        String sizearg = null;

        // The first pass only inspects the children; the style is modified only once the whole
        // child list has been checked.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                String name = child.getNodeName();

                if (name.equalsIgnoreCase("symbol")  //$NON-NLS-1$
                        && DOMRewriter.shouldBeRewritten(DOMRewriter.getTextTrimmed(child)))
                {
                    symbolmatched = true;
                }

                if (name.equalsIgnoreCase("size")) //$NON-NLS-1$
                {
                    sizearg = DOMRewriter.getTextTrimmed(child);
                }

                // A style that already has a geomtransform child is left completely unchanged,
                // even when its symbol matched.
                if (name.equalsIgnoreCase("geomtransform")) //$NON-NLS-1$
                {
                    return;
                }
            }
        }

        if (!symbolmatched)
        {
            return;
        }

        String symbolname = null;

        for (Node child = node.getFirstChild(); child != null;)
        {
            // The next sibling must be read before removeChild, because a removed node no longer
            // links to the rest of the list.
            Node next = child.getNextSibling();

            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                String name = child.getNodeName();

                if (name.equalsIgnoreCase("symbol")) //$NON-NLS-1$
                {
                    // With several symbol elements, the last one's text becomes symbolname, and
                    // every symbol and size child is removed.
                    symbolname = DOMRewriter.getTextTrimmed(child);
                    node.removeChild(child);
                }
                else if (name.equalsIgnoreCase("size")) //$NON-NLS-1$
                {
                    node.removeChild(child);
                }
            }

            child = next;
        }

        if (sizearg != null)
        {
            try
            {
                // An integer size is mapped through adjustLineWidth, for example "3" becomes "2".
                // A non-numeric size such as "3.5" fails parsing and is written to width
                // unchanged.
                int size = Integer.parseInt(sizearg);
                sizearg = "" + DOMRewriter.adjustLineWidth(size); //$NON-NLS-1$
            }
            catch (NumberFormatException nfe)
            {
            }
        }

        // A circle symbol with no registered pattern gets no pattern element; only its width is
        // added.
        String pattern = MapServerSymbolsAndFonts.getSymbolPattern(symbolname);

        if (pattern != null)
        {
            Node pat = XMLTools2.createNodeWithText(doc, "pattern", pattern); //$NON-NLS-1$
            node.appendChild(pat);
        }

        if (sizearg != null)
        {
            Node width = XMLTools2.createNodeWithText(doc, "width", sizearg); //$NON-NLS-1$
            node.appendChild(width);
        }
    }

    protected static void rewritelabel(Document doc, Node node) throws Exception
    {
        assert node.getNodeName().equalsIgnoreCase("label"); //$NON-NLS-1$

        String backgroundcolor = null;
        String backgroundshadowcolor = null;
        String backgroundshadowsize = null;

        // Every background element is removed whether or not it is used later. A shadow size with
        // no shadow color is dropped.
        for (Node child = node.getFirstChild(); child != null;)
        {
            Node next = child.getNextSibling();

            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                String name = child.getNodeName();

                if (name.equalsIgnoreCase("backgroundcolor")) //$NON-NLS-1$
                {
                    backgroundcolor = DOMRewriter.getTextTrimmed(child);
                    node.removeChild(child);
                }
                else if (name.equalsIgnoreCase("backgroundshadowcolor")) //$NON-NLS-1$
                {
                    backgroundshadowcolor = DOMRewriter.getTextTrimmed(child);
                    node.removeChild(child);
                }
                else if (name.equalsIgnoreCase("backgroundshadowsize")) //$NON-NLS-1$
                {
                    backgroundshadowsize = DOMRewriter.getTextTrimmed(child);
                    node.removeChild(child);
                }
            }

            child = next;
        }

        if ((backgroundcolor != null)
                || (backgroundshadowcolor != null)
                || (backgroundshadowsize != null))
        {
            // The shadow style is appended before the background style, so it comes first among
            // the label's children.
            if (backgroundshadowcolor != null)
            {
                Element style;
                style = doc.createElement("style");
                // Both generated styles carry the same geomtransform literal. The single quotes
                // inside the text are part of the value.
                style.appendChild(XMLTools2.createNodeWithText(doc, "geomtransform", "'labelpoly'")); //$NON-NLS-1$ //$NON-NLS-2$
                style.appendChild(XMLTools2.createNodeWithText(doc, "color", backgroundshadowcolor)); //$NON-NLS-1$

                if (backgroundshadowsize != null)
                {
                    style.appendChild(XMLTools2.createNodeWithText(doc, "offset", backgroundshadowsize)); //$NON-NLS-1$
                }

                node.appendChild(style);
            }

            if (backgroundcolor != null)
            {
                Element style;
                style = doc.createElement("style");
                style.appendChild(XMLTools2.createNodeWithText(doc, "geomtransform", "'labelpoly'")); //$NON-NLS-1$ //$NON-NLS-2$
                style.appendChild(XMLTools2.createNodeWithText(doc, "color", backgroundcolor)); //$NON-NLS-1$
                node.appendChild(style);
            }
        }
    }

    /**
     * The text is lowercased before the pattern lookup, whereas rewritestyle looks up the pattern
     * with the original case.
     */
    private static boolean shouldBeRewritten(String text)
    {
        text = text.toLowerCase();

        if (text.equals("circle")) //$NON-NLS-1$
        {
            return true;
        }

        if (MapServerSymbolsAndFonts.getSymbolPattern(text) != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Indexed by the original integer width. From index 3 upward each entry is one less than its
     * index, so values 1 and 2 both map to 1.
     */
    protected final static int[] linewidths = {0, 1, 1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * Widths 0 to 8 come from the table, for example 8 becomes 7. Widths 9 and above are reduced
     * by one, so 12 becomes 11.
     */
    protected static int adjustLineWidth(int orig)
    {
        if (orig < (DOMRewriter.linewidths.length - 1))
        {
            return DOMRewriter.linewidths[orig];
        }
        else
        {
            return orig - 1;
        }
    }

    public static String getTextTrimmed(Node node) throws Exception
    {
        StringBuilder sb = new StringBuilder(100);

        // An element with no children at all yields null rather than an empty string.
        if (node.getFirstChild() == null)
        {
            return null;
        }

        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            switch (child.getNodeType())
            {
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                // Adjacent text and CDATA pieces are concatenated before trimming, so "a" followed
                // by a CDATA "b" reads as "ab".
                sb.append(child.getTextContent());
                break;
            case Node.COMMENT_NODE:
                break;
            default:
                // A nested element or any other node type aborts the whole rewrite with this
                // exception.
                throw new CbinfoUnsupportedMapserverDOMNodeException(
                    "Unable to handle node type '" + child.getNodeType() + "' ('" + child.getNodeName()+"')");
            }
        }

        return sb.toString().trim();
    }
}
