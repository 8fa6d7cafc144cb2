/*
 * Static helpers for parsing, querying, reading and writing W3C DOM trees. Name and path lookups
 * first try a direct child-name match that ignores case and namespace prefixes. They fall back to
 * compiled XPath only when the expression contains path or predicate characters. Compiled
 * expressions are cached in static tables shared by all callers, along with hit counts and
 * accumulated time, which the two statistics methods report. Text is read through getText, which
 * the property builders also use to turn child elements into Properties; param elements there can
 * be filtered by a condition and evaluated as expressions against a parameter Row.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.exception.CbinfoConfigurationException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.jdom.input.DOMBuilder;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLTools2 {
	private static final String ISEXPRESSION = "isexpression";
	private static final String NAME = "name";
	private static final String PARAM = "param";
	/**
	 * Created lazily on first XPath use and shared afterwards; see getXPathFactory.
	 */
	private static XPathFactory xPathFactory = null;

	/**
	 * Maps the exact expression text to its compiled XPathExpression. Nothing here removes
	 * entries, so each distinct string stays compiled for the life of the class.
	 */
	private static Hashtable xpathExpr = new Hashtable();
	/**
	 * Lookup count per expression, raised on every getXpathExpr call. It is created at 0 and
	 * becomes 1 on the first call, so averages over cached entries never divide by zero.
	 */
	private static Hashtable xpathExprHits = new Hashtable();
	/**
	 * Accumulated seconds per expression, added to after each lookup and again after each
	 * evaluation.
	 */
	private static Hashtable xpathExprElapsed = new Hashtable();
	private static DecimalFormat decimalFormat = new DecimalFormat("###,##0.0000");
	private static DecimalFormat hitFormat = new DecimalFormat("#,###,##0");

	/**
	 * Both missing-value constants are null, so absent attributes or nodes reach callers as null
	 * rather than an empty string.
	 */
	private static final String missingAttrValue = null; 
	private static final String missingTextNodeValue = null; 
	
	/**
	 * The constructor is protected, so instances come only from subclasses such as XMLUtils or
	 * from code in this package.
	 */
	protected XMLTools2() {
	}

	private static XPathFactory getXPathFactory(){
		if (xPathFactory == null) {
			xPathFactory = XPathFactory.newInstance();
		}
		return xPathFactory;
	}

	/**
	 * Compiles on first use and stores the result with fresh counters; later calls with the
	 * identical string reuse it. Keys are exact, so 'a/b' and 'a/ b' are cached separately.
	 */
	private static XPathExpression getXpathExpr(String expr) throws Exception{
		XPathExpression xpe = (XPathExpression) xpathExpr.get(expr);
		GlobalRessources.Timer t = new GlobalRessources.Timer();
		if (xpe == null){
			xpe = getXPathFactory().newXPath().compile(expr);
			xpathExpr.put(expr, xpe);
			xpathExprHits.put(expr, new Long(0));
			xpathExprElapsed.put(expr, new Double(0));
		}
		Long l = (Long) xpathExprHits.get(expr); 
		if (l != null) xpathExprHits.put(expr, new Long(l.longValue() + 1));
		Double d = (Double) xpathExprElapsed.get(expr); 
		if (d != null) xpathExprElapsed.put(expr, new Double(d.doubleValue() + t.elapsedInSeconds()));
		return xpe;
	}

	/**
	 * One compiled instance is shared by every caller of the same string, so evaluation locks on
	 * it. Evaluations of different expressions can still run in parallel.
	 */
	private static Object evaluateXpathExpr(Object node, String expr, QName qName) throws Exception {
		// XPathExpression er ikke trådsikker
		GlobalRessources.Timer t = new GlobalRessources.Timer();
		XPathExpression xpe = getXpathExpr(expr);
		Object result = null;
		if (xpe != null){
			synchronized (xpe) {
				result = xpe.evaluate(node , qName);
				// This timer started before the lookup, so the time added here covers both lookup
				// and evaluation.
				Double d = (Double) xpathExprElapsed.get(expr); 
				if (d != null) xpathExprElapsed.put(expr, new Double(d.doubleValue() + t.elapsedInSeconds()));
			}
		}
		return result;
	}

	private static boolean useXPath(String s){
		if (s == null) return false;
		if (s.indexOf('/') > -1) return true;
		if (s.indexOf('.') > -1) return true;
		if (s.indexOf('@') > -1) return true;
		if (s.indexOf('*') > -1) return true;
		if (s.indexOf('[') > -1) return true;
		if (s.indexOf(']') > -1) return true;
		if (s.indexOf(':') > -1) return true;
		return false;
	}

	/**
	 * Returns one line per cached expression. The expression is prefixed with elapsed time, hits
	 * and average when both counters exist, and appears bare otherwise.
	 */
	public static Vector getCachedXpathExpr() throws Exception {
		Enumeration e = xpathExpr.keys();
		Vector v = new Vector();
		while (e.hasMoreElements()) {
			String expr = (String) e.nextElement();
			Long hits = (Long) xpathExprHits.get(expr);
			Double elapsed = (Double) xpathExprElapsed.get(expr);
			if (hits != null && elapsed != null) {
				String s = "elapsed " + lpad(decimalFormat.format(elapsed.doubleValue()), 10) + 
				" sec. " + lpad(hitFormat.format(hits.longValue()), 10) + " hits        avg. " +
				lpad(decimalFormat.format(elapsed.doubleValue() / hits.longValue()), 10) + " sec.";
				expr = s + "   " + expr;
			}
			v.add(expr);
		}
		// A swap happens whenever a later entry compares greater, leaving the largest remaining
		// string at position i, so the result is in descending string order. Because the numbers
		// are left-padded to width 10, entries with statistics end up ordered by elapsed time,
		// slowest first, within that width.
		for (int i = 0; i < v.size() - 1; i++){
			String s1 = (String) v.get(i);
			for (int h = i + 1; h < v.size(); h++) {
				String s2 = (String) v.get(h);
				if (s1.compareTo(s2) < 0){
					v.set(i, s2);
					v.set(h, s1);
					s1 = s2;
				}
			}
		}
		return v;
	}

	/**
	 * Reports the same statistics as a RowList, with one row per expression that has both
	 * counters; the average column is elapsed divided by hits.
	 */
	public static RowList getCachedXpathExprRowList() throws Exception {
		Enumeration e = xpathExpr.keys();
		ColumnMetadata[] cm = new ColumnMetadata[] {
				new ColumnMetadata("Elapsed (secs.)", 2),
				new ColumnMetadata("Hits", 3),
				new ColumnMetadata("Average (secs.)", 2),
				new ColumnMetadata("Name", 5)};
		RowMetadata rm = new RowMetadata("Xpath statistics", cm);
		RowList rl = rm.createRowList();
		while (e.hasMoreElements()) {
			String expr = (String) e.nextElement();
			Double elapsed = (Double) xpathExprElapsed.get(expr);
			Long hits = (Long) xpathExprHits.get(expr);
			if (hits != null && elapsed != null) {
				Row r = rl.createRow();
				r.column(0).set(elapsed);
				r.column(1).set(hits);
				r.column(2).set(elapsed.doubleValue() / hits.longValue());
				r.column(3).set(expr);
			}
		}
		return rl;
	}

	/**
	 * Pads on the left with spaces; a string already at least width long is returned unchanged.
	 * For example, lpad("12", 5) gives "   12".
	 */
	private static String lpad(String s, int width){
		while (s.length() < width) s = " " + s;
		return s;
	}
	private static String rpad(String s, int width){
		while (s.length() < width) s = s + " ";
		return s;
	}

	/**
	 * Returnerer den første element-node under dokumentet, og springer dermed
	 * processing instructions, kommentarer og tekst over.
	 * @param doc
	 * @return den første element-node, eller null.
	 * @throws Exception
	 */
	public static Node getRootNode(Document doc) throws Exception {
		if (doc == null) return null;
		NodeList nl = doc.getChildNodes(); 
		for (int i = 0; nl != null && i < nl.getLength(); i++){
			Node n = nl.item(i);
			if (n != null && n.getNodeType() == Node.ELEMENT_NODE) return n;
		} 
		return null;
	}

	/**
	 * Finder den node som <var>expr</var> peger på i forhold til <var>baseNode</var>.
	 * Simple navne og stier hvis første led er et simpelt navn slås op uden XPath.
	 * <P>
	 * Hvis baseNode eller expr er null returneres null.
	 * 
	 * @param baseNode
	 * @param expr
	 * @return den fundne node, eller null.
	 * @throws Exception
	 */
	public static Node getNode(Node baseNode, String expr) throws Exception {
		if (baseNode == null || expr == null) return null;
		if (expr.equals(".")) return baseNode;
		// A plain name matches the first child, of any node type, whose name equals expr ignoring
		// case and any prefix.
		if (!useXPath(expr)) return getNodeByName(baseNode, expr);
		// A leading '../' climbs to the parent and recurses on the rest, so '../Name' looks up
		// Name among the parent's children. The length check sends a bare '../' to XPath instead.
		if (expr.indexOf("../") == 0 && expr.length() > 3){
			if (baseNode.getParentNode() != null){
				return getNode(baseNode.getParentNode(), expr.substring(3));
			} else {
				return null;
			}
		}
		// When the first step is a plain name, it is resolved by direct lookup and the rest is
		// recursed. For example, 'Order/Line[2]' finds Order by name and evaluates only 'Line[2]'
		// as XPath. An absolute path (sepPos 0) or an XPath-like first step falls through to full
		// XPath.
		int sepPos = expr.indexOf("/");
		if (sepPos > 0){
			String firstPart = expr.substring(0, sepPos);
			if (!useXPath(firstPart)){
				Node child = getNodeByName(baseNode,firstPart);
				if (child != null){
					return getNode(child, expr.substring(sepPos + 1));
				} else {
					return null;
				}
			}
		}
		// NODE evaluation yields the first match in document order, or null when nothing matches.
		return (Node) evaluateXpathExpr(baseNode, expr, XPathConstants.NODE);
	}

	public static Node getNode(Document doc, String expr) throws Exception {
		if (doc == null || expr == null)  return null;
		// Unlike the Node overload, '.' and a leading '../' get no special handling here and go to
		// XPath.
		if (!useXPath(expr)) return getNodeByName(doc, expr);
		return (Node) evaluateXpathExpr(doc, expr, XPathConstants.NODE);
	}

	/**
	 * Returns the first match, comparing local names case-insensitively, so 'Item' matches 'ITEM'
	 * and 'ns:item'.
	 */
	private static Node getNodeByName(Node baseNode, String name){
		if (baseNode == null) return null;
		name = removeNamespace( name );
		NodeList nl = baseNode.getChildNodes(); 
		for (int i = 0; nl != null && i < nl.getLength(); i++){
			Node n = nl.item(i);
			String name2 = n.getNodeName();
			name2 = removeNamespace( name2 );
			if (name2 != null && name2.equalsIgnoreCase(name)) return n;
		}
		return null;
	}

	/**
	 * Matches in the same way as the Node version, but only over the document's own children, so
	 * only the root element, comments or processing instructions can match.
	 */
	private static Node getNodeByName(Document doc, String name){
		if (doc == null) return null;
		name = removeNamespace(name);
		NodeList nl = doc.getChildNodes(); 
		for (int i = 0; nl != null && i < nl.getLength(); i++){
			Node n = nl.item(i);
			String name2 = n.getNodeName();
			name2 = removeNamespace( name2 );
			if (name2 != null && name2.equalsIgnoreCase( name )) return n;
		}
		return null;
	}

	/**
	 * Drops everything up to and including the first colon, so 'ns:Item' becomes 'Item'; names
	 * without a colon come back unchanged.
	 */
	private static String removeNamespace(String name2) {
		int pos2 = name2.indexOf( ":" );
		if (pos2 > -1) name2 = name2.substring( pos2 + 1 );
		return name2;
	}

	/**
	 * A null expr does not count as XPath, so it reaches getNodeListByName, which returns null for
	 * it.
	 */
	public static NodeList getNodeList(Document doc, String expr) throws Exception {
		if (doc == null) return null;
		if (!useXPath(expr)) return getNodeListByName( doc, expr );
		return (NodeList) evaluateXpathExpr(doc, expr, XPathConstants.NODESET);
	}

	/**
	 * Findes normalt ved XPath-expressions, men hvis expr ikke indeholder
	 * '.', '@', ':', '/', '[', ']' eller '*' antages det at det er et simpelt
	 * navn der ledes efter, hvorefter der ledes efter child-noder med det angivne navn.
	 * 
	 * @param baseNode
	 * @param expr
	 * @see #getNodeListByName(Node,String)
	 * @return den fundne nodeliste, eller null hvis baseNode eller expr er null.
	 * @throws Exception
	 */
	public static NodeList getNodeList(Node baseNode, String expr) throws Exception {
		if (baseNode == null || expr == null) return null;
		if (!useXPath(expr)) return getNodeListByName(baseNode, expr);
		return (NodeList) evaluateXpathExpr(baseNode, expr, XPathConstants.NODESET);
	}

	/**
	 * Leder efter child-nodes med navnet <var>name</var>. 
	 * 
	 * @param baseNode
	 * @param name
	 * @return Den genererede nodeliste.
	 * @throws Exception
	 */
	public static NodeList getNodeListByName(Node baseNode, String name) throws Exception {
		if (baseNode == null || name == null) return null;
		// Each call builds a new list, filled from matching children of baseNode.
		CBInfoNodeList nodeList = new CBInfoNodeList();
		nodeList.addChildNodesByName(baseNode, name);
		return nodeList;	
	}

	public static NodeList getElementChildNodes(Node baseNode) throws Exception {
		if (baseNode == null) return null;
		CBInfoNodeList nodeList = new CBInfoNodeList();
		nodeList.addElementChildNodes(baseNode);
		return nodeList;	
	}

	/**
	 * Resolves expr with getNode and then reads the node with getText. An element with nested
	 * element children therefore makes this throw CbinfoConfigurationException.
	 */
	public static String getNodeValue(Node baseNode, String expr) throws Exception {
		if (baseNode == null) return null;
		if (expr == null) return null;
		Node n = getNode(baseNode, expr);
		if (n == null) return missingTextNodeValue;
		return getNodeValue(n);
	}

	/**
	 * Concatenates direct text and CDATA children in order and skips comments; any other child,
	 * such as an element, raises CbinfoConfigurationException. For example,
	 * <a>x<!--c--><![CDATA[y]]></a> gives "xy", while <a/> gives null rather than "".
	 */
	public static String getText(Node node) throws CbinfoConfigurationException {
		StringBuilder sb = new StringBuilder(256);
		
		if( node.getFirstChild()==null ) return null;
		for( Node n2 = node.getFirstChild(); n2!=null; n2=n2.getNextSibling() ) {
			switch( n2.getNodeType() ) {
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					sb.append( n2.getTextContent() );
					break;
				case Node.COMMENT_NODE:
					break;
				default:
					throw new CbinfoConfigurationException( "Unable to handle node type '"+n2.getNodeType()+"' ('"+n2.getNodeName()+"')" );
			}
		}
		return sb.toString();
	}
	
	/**
	 * Null stays null; any other result has leading and trailing whitespace removed.
	 */
	public static String getTextTrimmed(Node node)
			throws CbinfoConfigurationException {
		String res = getText(node);
		return res == null ? null : res.trim();
	}
	
	/**
	 * Returnerer tekstindholdet af noden, se {@link #getText(Node)}.
	 * 
	 * @param node
	 * @return tekstindholdet, eller null hvis noden ingen børn har.
	 * @throws Exception
	 */
	public static String getNodeValue(Node node) throws Exception {
		return getText( node );
	}
	
	/**
	 * An attribute node yields its own value. Otherwise the first child's DOM node value is
	 * returned, which is the text for a text child but null for an element child.
	 */
	public static String getFirstChildNodeValue(Node node) throws Exception {
		if (node == null) return null;
		if (node.getNodeType() == Node.ATTRIBUTE_NODE) return node.getNodeValue();
		node = node.getFirstChild();
		if (node == null) return missingTextNodeValue;
		return node.getNodeValue();
	}
	
	/**
	 * Tries the name as given, then all lower case, then all upper case, so 'Name' finds name,
	 * NAME or Name but not nAme. Nodes without attributes, such as text nodes, give null.
	 */
	public static String getAttribute(Node node, String attributeName) throws Exception {
		if (node == null || attributeName == null) return missingAttrValue;
		if (node.getAttributes() == null) return missingAttrValue;
		Node attrNode = node.getAttributes().getNamedItem(attributeName);
		if (attrNode == null) attrNode = node.getAttributes().getNamedItem(attributeName.toLowerCase());
		if (attrNode == null) attrNode = node.getAttributes().getNamedItem(attributeName.toUpperCase());
		if (attrNode == null) return missingAttrValue;
		return attrNode.getNodeValue();
	}
	
	/**
	 * Parses the string as a whole XML document. Other factory settings keep JAXP's defaults, so
	 * parsing is not namespace aware and prefixed names keep their prefix, which removeNamespace
	 * strips during name lookups.
	 */
	public static Document createDomDocument(String XMLElement) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// eksterne entiteter indlæses ikke
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory.newDocumentBuilder()
			.parse(new InputSource(new StringReader(XMLElement))
		);
	}

	/**
	 * Laver et nyt, tomt DOM-dokument.
	 * @return Et nyt dokument.
	 * @throws Exception
	 */
	public static Document createDomDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	/**
	 * The element is created by doc but not attached to it; the caller must append it.
	 */
	public static Element createNodeWithText(Document doc, String nodeName, String value){
		Element n = doc.createElement(nodeName);
		n.appendChild(doc.createTextNode(value));
		return n;
	}

	public static Element createNodeWithText(Document doc, String nodeName, int value){
		Element n = doc.createElement(nodeName);
		n.appendChild(doc.createTextNode(Integer.toString(value)));
		return n;
	}

	/**
	 * True only for text and CDATA nodes.
	 */
	public static boolean isTextNode(Node n){
		if (n.getNodeType() != Node.CDATA_SECTION_NODE && n.getNodeType() != Node.TEXT_NODE) return false;
		return true;
	}
	
	/**
	 * Skriver indholdet af en XML-Node til fil.
	 * 
	 * @param node
	 * @param filename
	 */
	public static void writeDOMtoFile(Node node, String filename)
	throws FileNotFoundException, TransformerConfigurationException, TransformerException, IOException {
		// The output file is created or truncated before the transform, and the stream is closed
		// in finally even when transforming fails.
		Source source = new DOMSource(node);
		FileOutputStream fos = new FileOutputStream(filename);
		try {
			Result result = new StreamResult(fos);
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Tager en streng som er "true", "yes", "1" eller "on" som sandt,
	 * men alle andre udtryk som falsk.
	 *  
	 * @param s
	 * @return
	 */
	public static boolean booleanValue(String s) {
		// Comparison is exact and untrimmed, so 'TRUE', 'Yes', ' true' and null all give false.
		return "true".equals(s) || "yes".equals(s)  || "1".equals(s) || "on".equals(s);
	}
	
	/**
	 * Se {@link #booleanValue(String)}. Er strengen null eller tom returneres defaultVal.
	 * @param s
	 * @param defaultVal
	 * @return
	 */
	public static boolean booleanValue(String s, boolean defaultVal) {
		if( s!=null && !s.equals("") ) {
			return booleanValue( s );
		}
		else { 
			return defaultVal;
		}
	}	
	
	/**
	 * <p>
	 * Henter en NodeList med alle elementer hvis tekstindhold indeholder
	 * <code>nodeName</code>, uden hensyn til store og små bogstaver.
	 * </p>
	 * 
	 * @param node   Indholdsnoden
	 * @param nodeName  Den søgte tekst
	 * @return en NodeList med de fundne elementer
	 * @throws Exception Ved fejl ifm. XPath
	 */
	protected static NodeList getNodesByName(Node node, String nodeName) throws Exception {
		NodeList resultNodes = null;
		nodeName = caseInsensitiveExpr(nodeName);
		if (node != null) {
			resultNodes = getNodeList(node, "//*" + nodeName);
		}
		return resultNodes;
	}

	/**
	 * Selects through getNodeList, so a plain name removes matching direct children, while
	 * anything else is evaluated as XPath from node.
	 */
	public static void removeNodesByPath(Node node, String xPath) throws Exception {
		if (node != null) {
			NodeList childNodes = getNodeList(node, xPath );
			removeNodes(childNodes);
		}
	}

	/**
	 * Detaches each listed node from its own parent; a node that already has no parent is left as
	 * it is.
	 */
	public static void removeNodes(NodeList nl) throws Exception {
		for (int i = 0; nl != null && i < nl.getLength(); i++){
			Node childNode = nl.item(i);
			Node parentNode = childNode.getParentNode();
			if (parentNode != null){
				parentNode.removeChild(childNode);
			}
		}
	}
	
	/**
	 * <p>
	 * Laver et XPath udtryk uafhaengig af case sensitivitet.
	 * </p>
	 * 
	 * @param s  Den streng,som skal laves til et XPath udtryk.
	 * @return Et XPath udtryk, som er uafhaengigt af case.
	 */
	public static String caseInsensitiveExpr(String s) {
		// Upper-cases both the search text and the node text's a–z letters, then tests
		// containment, producing a predicate to append to a step. xpathLiteral quotes the search
		// text so an apostrophe in s cannot break the expression.
		String result =
			"[contains(translate(.,'abcdefghijklmnopqrstuvwxyz', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ'),"
				+ xpathLiteral(s.toUpperCase())
				+ ")]";
		return result;
	}

	/**
	 * XPath 1.0 literals have no escape syntax. Text without apostrophes is wrapped in them, and
	 * text without double quotes is wrapped in double quotes. Text containing both is split at
	 * each apostrophe and rebuilt with concat, so a'b"c becomes concat('a',"'",'b"c').
	 */
	private static String xpathLiteral(String s) {
		if (s.indexOf('\'') < 0) return "'" + s + "'";
		if (s.indexOf('"') < 0) return "\"" + s + "\"";
		StringBuilder sb = new StringBuilder("concat(");
		// The -1 limit keeps empty pieces, so a leading or trailing apostrophe still yields its ''
		// part and is reinserted.
		String[] parts = s.split("'", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) sb.append(",\"'\",");
			sb.append("'").append(parts[i]).append("'");
		}
		return sb.append(")").toString();
	}

	/**
	 * Only elements are supported; any other node type fails the cast with ClassCastException.
	 */
	public static org.jdom.Element getJDOMElement(Node n) {
		return getJDOMElement((Element) n);
	}
	
	public static org.jdom.Element getJDOMElement(Element e) {
		DOMBuilder builder = new DOMBuilder();
		return builder.build(e);
	}
	
	/**
	 * Converts to JDOM first, so e must be an Element; output uses two-space indentation with
	 * newlines.
	 */
	public static String prettyPrintToString(Node e) throws Exception {
		XMLOutputter outputter = new XMLOutputter();
		outputter.setIndent("  ");  
		outputter.setNewlines(true);
		StringWriter writer = new StringWriter();
		outputter.output(getJDOMElement(e), writer);
		return writer.getBuffer().toString();
	}
	
	public static void prettyPrint(Node e, OutputStream out) throws Exception {
		prettyPrint(getJDOMElement(e), out);
	}

	/**
	 * Uses the same indentation settings as prettyPrintToString, written straight to the given
	 * stream.
	 */
	public static void prettyPrint(org.jdom.Element e, OutputStream out) throws Exception {
		XMLOutputter outputter = new XMLOutputter();
		outputter.setIndent("  ");  
		outputter.setNewlines(true);
		outputter.output(e, out);
	}
	
	/**
	 * Laver alle child-noder til name-value pairs. Antager strukturen:
	 * <pre>
	 * &lt;NODE1&gt;value1&lt;/NODE1&gt;
	 * &lt;NODE2&gt;value2&lt;/NODE2&gt;
	 * ...
	 * </pre>
	 * @param n
	 * @param defaults Kan være null.
	 * @param parameters
	 * @return
	 * @throws Exception
	 */
	public static Properties childNodesToProperties(Node n, Properties defaults, Row parameters) throws Exception {
		Properties p = null;
		// With a node, entries come from its children layered over defaults. Without one, the
		// result is a copy of defaults, or empty when defaults is null.
		if (n != null) {
			p = nodeListToProperties(n.getChildNodes() , defaults, parameters);
		} else if (defaults != null){
			p = new Properties();
	    	p.putAll(defaults);
		} else {
			p = new Properties();
		}
		return p;
	}

	public static Properties nodeListToProperties(NodeList nl, Properties defaults, Row parameters) throws Exception {
		Properties p = new Properties();
		// Defaults are copied in first so child entries override them; a later child with the same
		// key also overrides an earlier one.
		if (defaults != null) p.putAll(defaults);
		for (int i = 0; nl != null && i < nl.getLength() ; i++){
			Node n = nl.item(i);
			String name = n.getNodeName();
			// DOM names text, comment and CDATA nodes with a leading '#', so only elements and
			// processing instructions become entries.
			if (name.charAt(0) != '#'){
				// getText throws CbinfoConfigurationException when this child has element
				// children, so nested structures are rejected.
				String value = getText( n );
				if( value!=null ) {
					value = value.trim();
				}
				// A child named exactly 'param' (case-sensitive) is keyed by its name attribute
				// instead of its element name; <param name="url">x</param> stores url=x.
				if (name.equals( PARAM )) {
					String condition = getAttribute(n, "condition" );
					// The optional condition attribute is evaluated as a Predicate against
					// parameters, and the entry is added only when the attribute is absent or the
					// predicate is true.
					if( condition==null || new Predicate(condition).evaluate( parameters ) ) {
						String nameAttr = getAttribute(n, NAME );
						boolean isExpr = StringUtil.isTrue( getAttribute( n, ISEXPRESSION )) ;
						// A param without a non-empty name attribute adds no entry.
						if( nameAttr!=null && !nameAttr.equals( "" ) ) {
							// With isexpression set, the trimmed text is evaluated as a
							// StringExpression, through a RowAdapter over parameters when a Row is
							// given.
							if( isExpr ) {
								StringExpression expr = new StringExpression( value );
								if( parameters!=null ) {
									value = expr.evaluate( new RowAdapter( parameters ) );
								}
								else {
									value = expr.evaluate();
								}
							}
							p.setProperty(nameAttr, value == null ? "" : value);
						}
					}
				} else {
					// Elements with no children are stored with an empty value, so the key still
					// exists.
					if (value == null) {
						p.setProperty(name, "");
					} else {
						p.setProperty(name, value);
					}
				}
			}
		}
		return p;
	}

	/**
	 * Uses an identity Transformer with default output properties, so the result starts with an
	 * XML declaration and is not indented.
	 */
	public static String nodeToString(Node node) throws Exception {
        String result = null;
    
        StringWriter strWtr = new StringWriter();
        StreamResult strResult = new StreamResult(strWtr);
        TransformerFactory tfac = TransformerFactory.newInstance(); 
        Transformer trans = tfac.newTransformer(); 
        trans.transform(new DOMSource(node), strResult);
        result = strResult.getWriter().toString();
    
        return result;
    }


	/**
	 * DTD validation follows the validating flag, and external entities are switched off as in
	 * createDomDocument(String).
	 */
	public static Document createDocumentFromFile(
			File file, boolean validating) 
		throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(validating);
		// eksterne entiteter indlæses ikke
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory.newDocumentBuilder().parse(file);
	}

}
