/*
 * Turns a DOM tree that describes a MapServer mapfile into mapfile text written to a PrintWriter.
 * dump(Document) may rewrite the tree for MapServer 6 and later, prints header comments, walks the
 * elements and prints closing counts. Each element is dispatched by name to a handler from a
 * shared static map, and names not in the map go to a literal handler. Handlers call back into
 * printdirective, getText, the counters and the version and connection-type getters. The
 * mapfile-generated and TEMPPATH-seen flags are static, so they span instances until
 * clearMapfileGenerated resets them.
 */
package com.vellatra.cbinfo.request.server.mapserver;

import com.vellatra.cbinfo.exception.CbinfoUnsupportedMapserverDOMNodeException;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.request.server.mapserver.handler.ClassificationDirective;
import com.vellatra.cbinfo.request.server.mapserver.handler.ConditionalQuotedDirective;
import com.vellatra.cbinfo.request.server.mapserver.handler.ExpressionDirective;
import com.vellatra.cbinfo.request.server.mapserver.handler.FilterDirective;
import com.vellatra.cbinfo.request.server.mapserver.handler.HandlerInterface;
import com.vellatra.cbinfo.request.server.mapserver.handler.LiteralDirective;
import com.vellatra.cbinfo.request.server.mapserver.handler.OpacityDirective;
import com.vellatra.cbinfo.request.server.mapserver.handler.QuotedDirective;
import com.vellatra.cbinfo.request.server.mapserver.handler.SectionDirective;
import com.vellatra.cbinfo.request.server.mapserver.handler.SectionTextDirective;
import com.vellatra.cbinfo.request.server.system.SystemUtils;
import com.vellatra.jdaf.exception.CbinfoConfigurationException;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.tormeria.lib.util.CaselessMap;
import com.tormeria.lib.util.StringUtils;

import java.io.PrintWriter;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DOM2Mapfile2 
{
  private static final JdafLogger logger = new JdafLogger(DOM2Mapfile2.class);

  /**
   * Placeholder that getText replaces with this converter's profile string before local variables
   * are substituted.
   */
  public static final String PROFILE_MAGIC = "{{PROFILE}}";

  /**
   * Shared by every instance and filled by init; 300 is only the initial capacity.
   */
  private static final CaselessMap<HandlerInterface> elementHandler = new CaselessMap<HandlerInterface>(300);
  protected String profile;
  private PrintWriter pw;
  /**
   * Factor applied by ScaleDirective to SIZE and RESOLUTION when they sit directly inside MAP.
   */
  private double scale;
  private JDAFParam params;
  private int major;
  /**
   * After construction this is always either ISO-8859-1 or UTF-8, which decides what encodeText
   * does.
   */
  protected String encoding;
  public boolean lowercasefields;
  public boolean dualencoded;

  /**
   * Handlers report through the count methods, and dump prints the totals after the tree has been
   * walked.
   */
  protected int asciifilters = 0;
  protected int nonasciifilters = 0;
  protected int asciiexpressions = 0;
  protected int nonasciiexpressions = 0;

  /**
   * Set from each LAYER's CONNECTIONTYPE child before that layer's contents are handled, and left
   * in place after the layer ends.
   */
  protected String connectiontype = null;
  
  private boolean inited = false;
  /**
   * Static, so these flags outlive a single conversion until clearMapfileGenerated resets them.
   */
  private static boolean mapfilegenerated = false;
  private static boolean temppathseen = false;

  /**
   * The inited guard is an instance field, so it only stops a second call on the same object; each
   * new instance puts every entry into the shared static map again.
   */
  private synchronized void init()
  {
    if (inited)
      return;

    // Construct the element handler map
    elementHandler.put("name",                 new QuotedDirective());
    elementHandler.put("fontset",              new QuotedDirective());
    elementHandler.put("header",               new QuotedDirective());
    elementHandler.put("template",             new QuotedDirective());
    elementHandler.put("footer",               new QuotedDirective());
    elementHandler.put("image",                new QuotedDirective());
    elementHandler.put("imagepath",            new QuotedDirective());
    elementHandler.put("empty",                new QuotedDirective());
    elementHandler.put("error",                new QuotedDirective());
    elementHandler.put("log",                  new QuotedDirective());
    elementHandler.put("overlaysymbol",        new QuotedDirective());
    elementHandler.put("connection",           new QuotedDirective()); 
    elementHandler.put("shapepath",            new QuotedDirective());
    elementHandler.put("symbolset",            new QuotedDirective());
    elementHandler.put("datapattern",          new QuotedDirective());
    elementHandler.put("templatepattern",      new QuotedDirective());
    elementHandler.put("group",                new QuotedDirective());
    elementHandler.put("data",                 new QuotedDirective());
    elementHandler.put("region",               new QuotedDirective());
    elementHandler.put("plugin",               new QuotedDirective());

    // Records that a TEMPPATH was seen for the check at the end of dump, and writes it only for
    // MapServer 6 and later.
    elementHandler.put("temppath",             new TemppathDirective());

    // These wrappers first check the MapServer major version and drop the element when it does not
    // apply to that version.
    elementHandler.put("opacity",              new OpacityDirective());
    elementHandler.put("transparency",         new OpacityDirective());
    elementHandler.put("labelitem",            new ClassificationDirective());
    elementHandler.put("classitem",            new ClassificationDirective());
    elementHandler.put("filter",               new FilterDirective());
    elementHandler.put("mimetype",             new ConditionalQuotedDirective());
    elementHandler.put("driver",               new ConditionalQuotedDirective()); 
    elementHandler.put("extension",            new ConditionalQuotedDirective());
    elementHandler.put("formatoption",         new ConditionalQuotedDirective());
    elementHandler.put("wrap",                 new ConditionalQuotedDirective());

    elementHandler.put("map",                  new SectionDirective());
    elementHandler.put("outputformat",         new SectionDirective());
    elementHandler.put("web",                  new SectionDirective());
    elementHandler.put("querymap",             new SectionDirective());
    elementHandler.put("legend",               new SectionDirective());
    elementHandler.put("label",                new SectionDirective());
    elementHandler.put("scalebar",             new SectionDirective());
    elementHandler.put("layer",                new LayerDirective());
    elementHandler.put("class",                new SectionDirective());
    elementHandler.put("reference",            new SectionDirective());
    elementHandler.put("feature",              new SectionDirective());

    elementHandler.put("validation",           new Mapserver6SectionTextDirective()); // Mapserver 6 and later only
    elementHandler.put("projection",           new SectionTextDirective());
    elementHandler.put("metadata",             new SectionTextDirective());
    elementHandler.put("points",               new SectionTextDirective());

    elementHandler.put("expression",           new ExpressionDirective());

    elementHandler.put("style",                new StyleDirective());                     // Section if enclosed in CLASS, SYMBOL or LABEL, otherwise literal
    elementHandler.put("symbol",               new SymbolDirective()); 
    elementHandler.put("cluster",              new Mapserver6SectionDirective());

    elementHandler.put("pattern",              new Mapserver6SectionTextDirective());

    // Lots of things handled as scales
    elementHandler.put("size",                 new ScaleDirective()); 
    elementHandler.put("resolution",           new ScaleDirective()); 
    elementHandler.put("keysize",              new ScaleDirective());
    elementHandler.put("maxsize",              new ScaleDirective());
    elementHandler.put("buffer",               new ScaleDirective());

    inited = true;
  }
  
  /////// Instantiate handlers //////
  protected final LiteralDirective      literaldirective = new LiteralDirective();
  protected final QuotedDirective       quoteddirective = new QuotedDirective();
  protected final SectionDirective      sectiondirective = new SectionDirective();
  protected final SectionTextDirective  sectiontextdirective = new SectionTextDirective();

  
  // Constructor
  public DOM2Mapfile2(String profile, JDAFParam params, PrintWriter out, double scale, int mapserverMajor) throws Exception
  {
    init();
    this.profile = profile;
    this.params = params;
    this.pw = out;
    this.scale = scale;
    this.major = mapserverMajor;
    this.encoding = CBInfoParam.getStringValue("cbinfo.mapserver.mapfile.encoding");
    if (encoding == null || 
        !(encoding.equals("ISO-8859-1") || encoding.equals("UTF-8")))
      throw new CbinfoConfigurationException("Mapfile generator: the cbinfo parameter 'cbinfo.mapserver.mapfile.encoding' is not set correctly (value: '" + encoding + "')");
    lowercasefields = CBInfoParam.getBooleanValue("cbinfo.mapserver.expression.field.lowercase");
    dualencoded = CBInfoParam.getBooleanValue("cbinfo.mapserver.classification.charset.dualencoding");
  }


  // Get the appropriate handler for this element (by default LiteralDirective)
  public HandlerInterface getElementHandler(String nodeName)
  {
    HandlerInterface hi = elementHandler.get(nodeName);
    if (hi == null)
      hi = literaldirective;
    return hi;
  }


  /**
   * Prints header comments, walks the tree, then prints filter and expression counts and the end
   * marker. The DOM rewrite for version 6 and later happens before anything is printed. The
   * mapfile-generated flag is set only when the whole walk finishes without an exception.
   */
  public void dump(Document doc) throws Exception
  {
    // The rewrite alters the document passed in, so a caller reusing that document sees the
    // rewritten tree.
    if (getMapserverMajor() >= 6)
      DOMRewriter.rewrite(doc);

    Node n = doc;
    int type = n.getNodeType();
    // Steps from the document node to its first child so the walk starts at the top element.
    if (type == Node.DOCUMENT_NODE)
    {
      n = n.getFirstChild();
      type = n.getNodeType();
    }

    pw.print("# MapServer mapfile generated on " + SystemUtils.iso8601millis(System.currentTimeMillis()) + "\n");
    pw.print("# NEW-STYLE MAPFILE GENERATOR\n");
    pw.print("# Target Mapserver version: " + getMapserverMajor() + " (actual version: " + CBInfoParam.getStringValue("cbinfo.mapserver.version") + ")\n");
    pw.print("# Mapfile encoding: " + CBInfoParam.getStringValue("cbinfo.mapserver.mapfile.encoding") + "\n");
    // This line reports the classification lowercase parameter, which is a different key from the
    // field-lowercase parameter read in the constructor.
    pw.print("# Classitem/labelitem arguments lowercased: " + Boolean.toString(CBInfoParam.getBooleanValue("cbinfo.mapserver.classification.lowercase")).toUpperCase() + "\n");
    pw.print("# Field references lowercased: " + Boolean.toString(CBInfoParam.getBooleanValue("cbinfo.mapserver.expression.field.lowercase")).toUpperCase() + "\n");
    pw.print("# Classification charset dual encoded: " + Boolean.toString(CBInfoParam.getBooleanValue("cbinfo.mapserver.classification.charset.dualencoding")).toUpperCase() + "\n");

     dump(n, 0);

     pw.print("\n# Number of non-ASCII filters: " + nonasciifilters + " (" + (asciifilters + nonasciifilters) + " total)\n");
     pw.print("# Number of non-ASCII expressions: " + nonasciiexpressions + " (" + (asciiexpressions + nonasciiexpressions) + " total)\n\n");

     pw.print("# END OF MAPFILE\n");

     // temppathseen is static, so a TEMPPATH seen in an earlier run still counts until
     // clearMapfileGenerated resets it.
     if (!temppathseen && getMapserverMajor() >= 6)
       logger.error("Missing TEMPPATH directive in mapfileparams.  See docs/SPM-UPGRADE-NOTES.txt for how to fix this.");
     mapfilegenerated = true;
  }


  // Recursively walk the document
  public void dump(Node n, int indent) throws Exception
  {
    for (; n != null; n = n.getNextSibling())
    {
      int type = n.getNodeType();

      switch (type)
      {
      case Node.ELEMENT_NODE:
        {
          String directive = n.getNodeName();
          // Mixed-case names still go to the same lookup; the only effect here is the logged
          // caution.
          if (!StringUtils.isAllLower(directive))
              logger.caution("Mapserver directive '" + directive + "' is not all lowercase, which will not be supported in the future");
            
          HandlerInterface  handler = getElementHandler(directive);
          handler.handle(this, n, indent); // Call the handler
        }
        break;

      case Node.TEXT_NODE:
        break;

      case Node.CDATA_SECTION_NODE:
        break;

      case Node.COMMENT_NODE:
        // A comment "a\nb" is printed as a blank line followed by "# a" and "# b".
        pw.println("\n# " + fixMultilineComments(n.getNodeValue()));
        break;

      default:
        throw new CbinfoUnsupportedMapserverDOMNodeException("Unable to handle node type '" + n.getNodeType() + "' ('" + n.getNodeName() + "')");
      }
    }
  }

  /**
   * Prefixes every line with the indentation for the level and drops one trailing newline. At
   * level 1, "x\ny\n" becomes "  x\n  y".
   */
  public static String indentText(int indent, String str)
  {
    String indentStr = indentation(indent);

    if (str.indexOf('\n') < 0)
      return indentStr + str;

    if (str.endsWith("\n"))
      str = str.substring(0, str.length() - 1);
    return indentStr + str.replaceAll("\n", "\n" + indentStr);
  }

  public void printIndent(int level)
  {
    pw.print(indentation(level));
  }

  /**
   * Same result as getText but trimmed; it stays null when the node has no children.
   */
  public String getTextTrimmed(Node n) throws CbinfoUnsupportedMapserverDOMNodeException
  {
    String res = getText(n);
    return res == null ? null : res.trim();
  }

  // Returns the combined text from this node (if any), or null
  public String getText(Node n) throws CbinfoUnsupportedMapserverDOMNodeException
  {
    StringBuilder sb = new StringBuilder(100);

    if (n.getFirstChild() == null)
      return null;
    for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling())
    {
      switch (child.getNodeType())
      {
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        {
          sb.append(child.getTextContent());
        }
        break;

      case Node.COMMENT_NODE:
        // Swallow comments
        break;

      default:
        throw new CbinfoUnsupportedMapserverDOMNodeException("Unable to handle node type '" + child.getNodeType() + "' ('" + child.getNodeName() + "')");
      }
    }
    return params.replaceLocalVars(StringUtils.replace(sb, PROFILE_MAGIC, profile).toString());
  }

  /**
   * Writes "<indent>directive args" and a newline, passing the arguments through encodeText. A
   * null argument is logged and written as the word null so output continues.
   */
  public void printdirective(int indent, String directive, String args)
  {
    printIndent(indent);
    pw.print(directive);
    pw.print(' ');
    if (args == null)
    {
      logger.error("Null argument to Mapserver directive '" + directive + "'");
      pw.print("null");
    }
    else
      pw.print(encodeText(args));
    pw.print('\n');
  }

  // Prints directive without encoding the arguments
  public void printdirectiveUnencoded(int indent, String directive, String args)
  {
    printIndent(indent);
    pw.print(directive);
    pw.print(' ');
    if (args == null)
      logger.error("Null argument to Mapserver directive '" + directive + "'");
    pw.print(args);
    pw.print('\n');
  }

  /**
   * In UTF-8 mode the text goes through StringUtils.encodeUTF8AsLatin1; in ISO-8859-1 mode it is
   * returned unchanged.
   */
  public String encodeText(String text)
  {
    if (encoding.equals("UTF-8"))
      return StringUtils.encodeUTF8AsLatin1(text);
    else
      return text;
  }

  public void countAsciiFilter()
  {
    asciifilters++;
  }

  public void countNonAsciiFilter()
  {
    nonasciifilters++;
  }

  public void countAsciiExpression()
  {
    asciiexpressions++;
  }

  public void countNonAsciiExpression()
  {
    nonasciiexpressions++;
  }
  
  public int getMapserverMajor()
  {
    return major;
  }

  public PrintWriter getPrintWriter()
  {
    return pw;
  }

  /**
   * Puts "# " after every newline so each line of a multi-line comment stays a mapfile comment.
   */
  private static String fixMultilineComments(String str)
  {
    if (str.indexOf('\n') >= 0)
      return str.replaceAll("\n", "\n# ");
    else
      return str;
  }

  /**
   * Thirteen levels, 0 to 12, with two spaces per level.
   */
  private static final String[] indents = {
    "", 
    "  ", 
    "    ", 
    "      ", 
    "        ", 
    "          ", 
    "            ", 
    "              ", 
    "                ",
    "                  ", 
    "                    ", 
    "                      ", 
    "                        ",
  };

  /**
   * Levels above 12 are clamped, so deeper nesting gets the same 24 spaces as level 12.
   */
  private static String indentation(int indent)
  {
    if (indent >= indents.length)
      indent = indents.length - 1;
    return indents[indent];
  }
  
  
  /**
   * Stores the layer's connection type before the section is written, so handlers for the layer's
   * children can read it through getConnectionType.
   */
  private class LayerDirective implements HandlerInterface
  {
    @Override
    public void handle(DOM2Mapfile2 d2m, Node n, int indent) throws Exception
    {
      d2m.connectiontype = d2m.findConnectionType(n);
      sectiondirective.handle(d2m, n, indent);
    }
  }

  /**
   * Writes the element literally only when the target major version is 5 or lower; otherwise it
   * writes nothing.
   */
  private class Mapserver5LiteralDirective implements HandlerInterface
  {
    @Override
    public void handle(DOM2Mapfile2 d2m, Node n, int indent) throws Exception
    {
      if (getMapserverMajor() <= 5)
        literaldirective.handle(d2m, n, indent);
    }
  }

  /**
   * For major versions below 6 the element is dropped without output. The two section wrappers
   * below follow the same rule.
   */
  private class Mapserver6QuotedDirective implements HandlerInterface
  {
    @Override
    public void handle(DOM2Mapfile2 d2m, Node n, int indent) throws Exception
    {
      if (getMapserverMajor() >= 6)
        quoteddirective.handle(d2m, n, indent);
    }
  }
  
  private class Mapserver6SectionDirective implements HandlerInterface
  {
    @Override
    public void handle(DOM2Mapfile2 d2m, Node n, int indent) throws Exception
    {
      if (getMapserverMajor() >= 6)
        sectiondirective.handle(d2m, n, indent);
    }
  }
  
  private class Mapserver6SectionTextDirective implements HandlerInterface
  {
    @Override
    public void handle(DOM2Mapfile2 d2m, Node n, int indent) throws Exception
    {
      if (getMapserverMajor() >= 6)
        sectiontextdirective.handle(d2m, n, indent);
    }
  }
  
  // Numeric symbol references are written literally, symbol names quoted
  private class SymbolDirective implements HandlerInterface
  {
    @Override
    public void handle(DOM2Mapfile2 d2m, Node n, int indent) throws Exception
    {
      // A missing or empty body fails the digit test and is written quoted. For example, "3" is
      // written literally and "circle" is written quoted.
      String arg = d2m.getTextTrimmed(n);
      if (arg != null)
        arg = arg.trim();
      if (arg != null && StringUtils.isAllDigits(arg))
        literaldirective.handle(d2m, n, indent);
      else
        quoteddirective.handle(d2m, n, indent);
    }
  }
  
  /**
   * Sets the flag before the version check, so a TEMPPATH counts as seen even when version 5
   * output omits it.
   */
  private class TemppathDirective implements HandlerInterface
  {
    @Override
    public void handle(DOM2Mapfile2 d2m, Node n, int indent) throws Exception
    {
      temppathseen = true;
      new Mapserver6QuotedDirective().handle(d2m, n, indent);
    }
  }

  /**
   * The parent name is lowercased before it is compared, so CLASS, Class and class all produce a
   * section.
   */
  private class StyleDirective implements HandlerInterface
  {
    @Override
    public void handle(DOM2Mapfile2 d2m, Node n, int indent) throws Exception
    {
      String parent = n.getParentNode() == null ? "" : n.getParentNode().getNodeName().toLowerCase();
      if (parent.equals("class") || parent.equals("symbol") || parent.equals("label"))
        sectiondirective.handle(d2m, n, indent);
      else
        literaldirective.handle(d2m, n, indent);
    }
  }

  /**
   * Writes the lowercased element name. Only SIZE and RESOLUTION directly under MAP are scaled.
   * With scale 1.5, "400 300" becomes "600 450". Field-reference lowercasing then applies to every
   * element this handler covers.
   */
  private class ScaleDirective implements HandlerInterface
  {
    @Override
    public void handle(DOM2Mapfile2 d2m, Node n, int indent) throws Exception
    {
      String parent = n.getParentNode() == null ? "" : n.getParentNode().getNodeName().toLowerCase();
      String name = n.getNodeName().toLowerCase();

      String args = d2m.getTextTrimmed(n);
      if (parent.equals("map"))
        if (name.equals("size") || name.equals("resolution"))
          args = scaleArgs(args, d2m.scale);
      if (d2m.lowercasefields)
        args = MapServerUtils.lowercaseFieldReferences(args);
      d2m.printdirective(indent, name, args);
    }
  }

  
  // Multiply the numeric arguments by the scale factor, rounded, and return the results
  private static String scaleArgs(String args, double scale)
  {
    StringBuilder sb = new StringBuilder(100);
    StringTokenizer st = new StringTokenizer(args);
    while (st.hasMoreTokens())
    {
      String arg = st.nextToken();
      try
      {
        double val = Double.parseDouble(arg);
        arg = "" + (int) ((val * scale) + 0.5);
      }
      catch(NumberFormatException nfe)
      {
        // Ignore
      }

      if (sb.length() > 0)
        sb.append(' ');
      sb.append(arg);
    }
    return sb.toString();
  }

  // Returns the text of the CONNECTIONTYPE child of the given node, or null
  public String findConnectionType(Node n) throws CbinfoUnsupportedMapserverDOMNodeException
  {
    for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling())
      if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equalsIgnoreCase("connectiontype"))
        return getTextTrimmed(child);
    return null;
  }

  public String getConnectionType()
  {
    return connectiontype;
  }

  /**
   * True once any instance has finished dump, until clearMapfileGenerated is called.
   */
  public static boolean mapfileGenerated()
  {
    return mapfilegenerated;
  }
  
  /**
   * Resets both static flags so the next run's TEMPPATH check starts fresh.
   */
  public static void clearMapfileGenerated()
  {
    temppathseen = false;
    mapfilegenerated = false;
  }
  
  public static boolean temppathSeen()
  {
    return temppathseen;
  }
}
