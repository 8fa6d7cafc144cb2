/*
 * Reads one page element of an XML dispatcher configuration and holds what it sets up: the data
 * handlers, files, URLs, external classes and proxies that supply content, conditional
 * stylesheets, a validation predicate, the result-passing semantics and several session and output
 * flags. The constructor parses the whole element, so a malformed page fails when it is built.
 * Later calls do only two things lazily: they pick a stylesheet from the request's input row, and
 * they load the post-processor class. Callers either walk the spec lists through the iterators or,
 * on a non-composite page, use the single-spec getters and the shortcuts built on them.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoRequestTransformation;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.request.pub.JDAFRequestConst;
import com.vellatra.jdaf.xml.DocumentCache;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Page {

	private static final JdafLogger logger = new JdafLogger(Page.class);
	
	/**
	 * Attribute and child element names looked up on the page node and its children by the
	 * constructor and processTransformation.
	 */
	private static final String GETPRINCIPAL = "getprincipal";
	private static final String ERRORCODE = "errorcode";
	private static final String OUTPUTNAME = "outputname";
	private static final String SESSIONREQUIRED = "sessionrequired";
	private static final String VALIDATE = "validate";
	private static final String SUPPRESSOUTPUT = "suppressoutput";
	private static final String TRANSIENTSESSION = "transientsession";
	private static final String SERVICEURL = "serviceurl";
	private static final String CLASS = "class";
	private static final String OPERATION = "operation";
	private static final String HANDLER = "handler";
	private static final String NAMEASELEMENT = "nameaselement";
	private static final String EXTERNAL = "external";
	private static final String PROXY = "proxy";
	private static final String HTTPMETHOD = "httpmethod";
	private static final String URL = "url";
	private static final String FILE = "file";
	private static final String DATA = "data";
	private static final String POSTPROCESSOR = "postprocessor";
	private static final String STYLESHEET = "stylesheet";
	private static final String PROFILE = "profile";
	private static final String RESULTPASSING = "resultpassing";
	private static final String CONTENTTYPE = "contenttype";
	private static final String NAME = "name";
	private static final String FILENAME = "filename";
	private static final String FILEPATH = "filepath";
	private static final String FILENAME_PARAM = "filename_param";
	private static final String NAME_IN_URL = "name_in_url";
	private static final String REQUIRES_SSL = "requires-ssl";
	private static final String DEFAULT = "default";
	private static final String RETURNMETADATA = "returnmetadata";
	private static final String CONDITION = "condition";
	private static final String JSONTYPES = "jsontypes";

	private int pageType = 0;

	private String name; //Page name

	private String moduleName = null;
	/**
	 * Kept parallel to xslFileCondition: entry i of each comes from the same stylesheet element,
	 * and getXslFile(Row) relies on that alignment.
	 */
	private Vector<String> xslFile = new Vector<String>();
	private Vector<Predicate>xslFileCondition = new Vector<Predicate>();
	private Vector handlerSpecs;
	private Vector fileSpecs;
	private Vector urlSpecs;
	private Vector externalSpecs;
	private Vector proxySpecs;
	private String profile;
	private String contentType;
	private String postProcessor;
	private PageParams pageParams;
	private boolean isComposite;
	private boolean nameAsElement;
	/**
	 * Stays null when there is neither a validate element nor a global fallback expression.
	 */
	private Predicate validationRule = null;
	/**
	 * Zero means the validate element had no errorcode attribute.
	 */
	private int validationErrorHTTPResponseCode = 0;
	private CBInfoParam param = null;
	private boolean isDefault = false;
	private boolean requiresSSL = false;
	private PostProcessPage postProcessPage = null;
	private boolean returnMetadata = false;
	private boolean transientSession = false;
	private boolean sessionRequired = false;
	private boolean jsonTypes = false;
	private boolean getPrincipal = true;

	/*
	 * Pretty-printed copy of the page configuration node
	 */
	private String prettyPrintPage = null;

	/**
	 * Index into JDAFRequestConst.shortSemanticsNames; stays 1 when the resultpassing attribute is
	 * missing or blank.
	 */
	private int parameterPassingSemantics = 1;

	/**
	 * Required attributes (the page name, and handler and operation on each data element) throw
	 * PageException ATTRIBUTE_ERROR when missing. Optional ones go through the three-argument
	 * getAttribute and read as an empty string. Only TransformerException is caught and rewrapped
	 * here; other failures propagate unchanged.
	 */
	public Page(CBInfoParam param, Node pageNode) throws PageException, Exception {
		this.param = param;
		try {
			prettyPrintPage = XMLTools2.prettyPrintToString(pageNode);
			name = getAttribute(pageNode,NAME);
			try {
				// The two-argument getAttribute throws when contenttype is absent, and the catch
				// turns that into the text/html default.
				contentType = getAttribute(pageNode,CONTENTTYPE).trim();
			} catch (Exception e) {
				contentType = "text/html";
			}

			// With ignoreException set, a missing attribute gives "", so the lookup below is
			// skipped and the default semantics of 1 remain.
			String s = getAttribute(pageNode,RESULTPASSING, true).trim();

			if (!s.equals("")){

				boolean found = false;
				// Matching ignores case and the loop has no break, so the last matching index is
				// the one kept.
				for (int i = 0; i < JDAFRequestConst.shortSemanticsNames.length; i++) {
					if (s.equalsIgnoreCase(JDAFRequestConst.shortSemanticsNames[i])) {
						parameterPassingSemantics = i;
						found = true;
					}
				}

				if (!found){
					throw new PageException("Invalid value for 'resultpassing' attribute: '"+s+"'", PageException.CONFIG_ERROR);
				}
			}

			// A missing attribute reaches StringUtil.isTrue as an empty string rather than null.
			returnMetadata = StringUtil.isTrue(getAttribute(pageNode, RETURNMETADATA, true));

			transientSession = StringUtil.isTrue(getAttribute(pageNode, TRANSIENTSESSION, true));
			
			sessionRequired = StringUtil.isTrue(getAttribute(pageNode, SESSIONREQUIRED, true));
			
			jsonTypes = StringUtil.isTrue(getAttribute(pageNode, JSONTYPES, true));

			// Inverted test: the flag is cleared only for a value StringUtil.isFalse recognises,
			// so unlike the flags above it starts from true.
			getPrincipal = !StringUtil.isFalse(getAttribute(pageNode, GETPRINCIPAL, true));
			
			// These two pass false as the default to XMLTools2.booleanValue when the attribute is
			// not present.
			isDefault = XMLTools2.booleanValue(XMLTools2.getAttribute(pageNode, DEFAULT), false);
			
			requiresSSL =  XMLTools2.booleanValue(XMLTools2.getAttribute(pageNode, REQUIRES_SSL), false);

			// Profile is read from child content, not from an attribute, and is trimmed only when
			// a value came back.
			profile = XMLTools2.getNodeValue(pageNode, PROFILE);
			if (profile != null){
				profile = profile.trim();
			}
			
			NodeList xslFileNL = XMLTools2.getNodeList(pageNode, STYLESHEET);
			for (int i = 0; xslFileNL != null && i < xslFileNL.getLength(); i++) {
				Node xslFileNode = xslFileNL.item(i);
				
				if (xslFileNode != null){
					String value = XMLTools2.getNodeValue(xslFileNode);
					// A blank stylesheet element adds to neither vector, which keeps them
					// index-aligned. One without a condition gets an always-true predicate and
					// acts as a catch-all. Example: a.xsl with a condition followed by b.xsl
					// without one means b is chosen whenever a's condition is false.
					if (value != null && ! value.trim().equals("")) {
						xslFile.add(value.trim());
	
						String condition = XMLTools2.getAttribute(xslFileNode, CONDITION);
						if (condition != null && ! condition.trim().equals("")) {
							xslFileCondition.add(new Predicate(condition.toString()));
						} else {
							xslFileCondition.add(new Predicate("true"));
						}
					}
				}
			}

			// Read leniently, so a missing attribute becomes "" and is mapped to null just below;
			// getPostProcessPage treats null as having no post-processor.
			postProcessor = getAttribute(pageNode,POSTPROCESSOR, true);
			if (postProcessor != null){
				postProcessor = postProcessor.trim();
			}
			if (postProcessor.equals("")){
				postProcessor = null;
			}

			// A page-level validate element takes precedence. Only when it is absent is the global
			// cbinfo.page.validate.expression used, and that is read through GlobalRessources, not
			// this page's param.
			String validationRule = XMLTools2.getNodeValue(pageNode, VALIDATE);
			if (validationRule != null){
				this.validationRule = new Predicate(validationRule);

				String errorCodeStr = XMLTools2.getAttribute(XMLTools2.getNode(pageNode, VALIDATE), ERRORCODE);
				if (errorCodeStr != null && ! errorCodeStr.trim().equals("")){
					// A non-numeric code makes Integer.parseInt throw NumberFormatException, which
					// the TransformerException handler does not catch, so it leaves the
					// constructor as is.
					validationErrorHTTPResponseCode = Integer.parseInt(errorCodeStr.trim());
				}
			} else {
				String rule  = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.page.validate.expression");
				if (rule != null && ! rule.trim().equals("")){
					this.validationRule = new Predicate(rule);
				}
			}

			handlerSpecs = new Vector();
			NodeList handlerNodes = XMLTools2.getNodeList(pageNode, DATA);
			NodeList fileNodes = XMLTools2.getNodeList(pageNode, FILE);
			NodeList urlNodes = XMLTools2.getNodeList(pageNode, URL);
			NodeList externalNodes = XMLTools2.getNodeList(pageNode, EXTERNAL);
			NodeList proxyNodes = XMLTools2.getNodeList(pageNode, PROXY);
			String nameAsElementStr = XMLTools2.getNodeValue(pageNode, NAMEASELEMENT);
			nameAsElement = StringUtil.isTrue(nameAsElementStr);

			// Counts data, file and url nodes together, but not external or proxy ones. Example:
			// one data and one file node give 2, so the page is composite and the getSingle
			// methods throw; a lone data node gives 1. Nodes are counted, so a url element with
			// empty text that is dropped below still counts.
			isComposite =  handlerNodes.getLength() + fileNodes.getLength() + urlNodes.getLength() > 1;

			for (int i = 0; i < handlerNodes.getLength(); i++) {
				Node dataNode = handlerNodes.item(i);
				HandlerSpecification hs = new HandlerSpecification();
				// Handler and operation are mandatory here, while outputname is passed on only
				// when the attribute exists.
				hs.setHandler(getAttribute(dataNode, HANDLER));
				hs.setOperation(getAttribute(dataNode, OPERATION));
				if (XMLTools2.getAttribute(dataNode, OUTPUTNAME) != null){
					hs.setOutputName(getAttribute(dataNode,OUTPUTNAME, true));
				}
				hs.setSuppressOutput(XMLTools2.getAttribute(dataNode, SUPPRESSOUTPUT));
				hs.setCondition(XMLTools2.getAttribute(dataNode,"condition"));
				
				// Each transformation element needs a type attribute; processTransformation turns
				// it into a "type;detail" string, or into null for an expression.
				Node inputTransformationNode = XMLTools2.getNode(dataNode, "inputtransformation"); 
				if (inputTransformationNode != null) {
					String inputTransformationType = getAttribute(inputTransformationNode,"type");
					hs.setInputTransformationSpecification(processTransformation(inputTransformationType, inputTransformationNode));
				}
				
				Node outputTransformationNode = XMLTools2.getNode(dataNode, "outputtransformation"); 
				if (outputTransformationNode != null) {
					String outputTransformationType = getAttribute(outputTransformationNode,"type");
					hs.setOutputTransformationSpecification(processTransformation(outputTransformationType, outputTransformationNode));
				}
				
				// When both exist, url-parameters wins and session-variables is only a fallback;
				// external elements and the page itself follow the same rule.
				Node requestParametersNode = XMLTools2.getNode(dataNode,"url-parameters");
				if (requestParametersNode == null) {
					requestParametersNode = XMLTools2.getNode(dataNode,"session-variables");
				}
				if (requestParametersNode != null){
					hs.setHandlerParams(new PageParams(requestParametersNode));
				}

				handlerSpecs.add(hs);
			}

			fileSpecs = new Vector();
			for (int i = 0; i < fileNodes.getLength(); i++) {
				Node fileNode = fileNodes.item(i);
				// Every file spec starts from the cbinfo.data.dir value in param.
				FileSpecification fs = new FileSpecification(param.getLocalStringValue("cbinfo.data.dir"));
				
				boolean isNameInUrl = XMLTools2.booleanValue(XMLTools2.getAttribute(fileNode, NAME_IN_URL), false);
				
				fs.setName_in_url(isNameInUrl);
				
				// With name_in_url set, only filename_param and a non-empty filepath are recorded;
				// otherwise only the filename attribute is.
				if (isNameInUrl) {
					fs.setFileNameParam(XMLTools2.getAttribute(fileNode,FILENAME_PARAM));

					String fp = XMLTools2.getAttribute(fileNode,FILEPATH);
					
					if (fp != null && ! fp.equals("")) {
						fs.setFilePath(fp);
					}
				} else {
					fs.setFileName(XMLTools2.getAttribute(fileNode,FILENAME));
				}
				
				fileSpecs.add(fs);
			}

			urlSpecs = new Vector();
			for (int i = 0; i < urlNodes.getLength(); i++) {
				Node urlNode = urlNodes.item(i);
				String url = XMLTools2.getNodeValue(urlNode);
				// URL elements with empty text are dropped, so urlSpecs can be shorter than the
				// url node count used for isComposite.
				if (url != null && url.length() > 0){
					UrlSpecification us = new UrlSpecification(url);
					urlSpecs.add(us);
				}
			}

			externalSpecs = new Vector();
			for (int i = 0; externalNodes != null && i < externalNodes.getLength(); i++) {
				Node externalNode = externalNodes.item(i);
				String className = XMLTools2.getAttribute(externalNode,CLASS);
				// A blank or missing class attribute rejects the whole page with CONFIG_ERROR.
				if (className == null || className.trim().equals("")){
					throw new PageException("'class' attribute missing in '"+EXTERNAL+"'.",PageException.CONFIG_ERROR);
				}
				ExternalSpecification es = new ExternalSpecification();
				es.setClassName(className);
				Node requestParametersNode = XMLTools2.getNode(externalNode,"url-parameters");
				if (requestParametersNode == null) {
					requestParametersNode = XMLTools2.getNode(externalNode,"session-variables");
				}
				if (requestParametersNode != null){
					es.setExternalParams(new PageParams(requestParametersNode));
				}
				externalSpecs.add(es);
			}

			proxySpecs = new Vector();
			for (int i = 0; proxyNodes != null && i < proxyNodes.getLength(); i++) {
				Node proxyNode = proxyNodes.item(i);
				String serviceUrl = XMLTools2.getAttribute(proxyNode,SERVICEURL);
				// The serviceurl attribute is tried first and the element's own text (path ".")
				// second; if both are blank the page is rejected.
				if (serviceUrl == null || serviceUrl.trim().equals("")){
					serviceUrl = XMLTools2.getNodeValue(proxyNode, ".");
				}
				if (serviceUrl == null || serviceUrl.trim().equals("")){
					throw new PageException("'Node value or serviceeurl' attribute missing in '"+PROXY+"'.",PageException.CONFIG_ERROR);
				}
				String httpMethod = XMLTools2.getAttribute(proxyNode,HTTPMETHOD);
				// A missing or blank httpmethod defaults to "post".
				if (httpMethod == null || httpMethod.trim().equals("")){
					httpMethod = "post";
				}
				
				String isExpressionStr = XMLTools2.getAttribute(proxyNode,"isexpression");
				boolean isExpression = StringUtil.isTrue(isExpressionStr);

				ProxySpecification ps = new ProxySpecification(serviceUrl, httpMethod, isExpression);
				proxySpecs.add(ps);
			}

			// Page-wide parameters; pageParams stays null when neither child element exists.
			Node pageParametersNode = XMLTools2.getNode(pageNode,"url-parameters");
			if (pageParametersNode == null) {
				pageParametersNode = XMLTools2.getNode(pageNode,"session-variables");
			}

			if (pageParametersNode != null){
				pageParams = new PageParams(pageParametersNode);
			}

		} catch (TransformerException te) {
			// If pretty-printing the node fails, name has not been read yet and appears as null in
			// the message.
			println (te.getMessage());
			throw new PageException(te,"Error in page '+" +name+"'",PageException.CONFIG_ERROR);
		}
	}

	/**
	 * Encodes a transformation element as "stylesheet;<text>" or "javaclass;<class>:<method>", and
	 * returns null for an expression. Example: type javaclass with class text " x.Y " and
	 * method="run" gives "javaclass;x.Y:run". An unknown or null type makes valueOf throw, and
	 * that failure, like every other one here, is rewrapped as a plain Exception with the cause
	 * attached.
	 */
	private String processTransformation(String transformationType, Node tranformationNode) throws Exception {
		
		try {
			// Only a stylesheet is the element's text; a javaclass element holds a class element.
			String transformation = "stylesheet".equals(transformationType) ? XMLTools2.getNodeValue(tranformationNode) : null;
			if (transformation == null) {
				transformation = "";
			}
			
			switch (CBInfoRequestTransformation.TransformationType.valueOf(transformationType)) {
			case stylesheet:
				return transformationType + ";" + transformation.trim();
			case expression:
				// no specification for expression transformations
				return null;
			case javaclass:
				Node classNode = XMLTools2.getNode(tranformationNode, CLASS);
				String classStr = "";
				if (classNode != null) {
					classStr = XMLTools2.getNodeValue(classNode).trim();
				}
				// The two-argument getAttribute throws when the method attribute or the class
				// element is missing, and the catch below wraps that exception.
				String method = getAttribute(classNode,"method");
				if (method == null) {
					method = "";
				}
				return transformationType + ";" + classStr.trim() + ":" + method.trim();
			}
			
			// Reached only when valueOf returns a constant that none of the cases handle.
			throw new Exception("Transformation type is not implemented: " + transformationType);			
		} catch (Exception e) {
			throw new Exception("Error parsing Input/output - " + "Transformation", e);
		}
	}

	/**
	 * Valid only on a non-composite page. firstElement throws NoSuchElementException when the page
	 * has no spec of this kind, for example getSingleHandler on a page with just one file.
	 */
	public HandlerSpecification getSingleHandler() throws PageException {
		if (! isComposite){
			return (HandlerSpecification)handlerSpecs.firstElement();
		}
		throw new PageException("Handlers for this page cannot be accessed in single handler mode ",PageException.PAGECONTENT_IS_COMPOSITE);
	}

	public FileSpecification getSingleFile() throws PageException {
		if (! isComposite){
			return (FileSpecification)fileSpecs.firstElement();
		}
		throw new PageException("Files for this page cannot be accessed in single file mode ",PageException.PAGECONTENT_IS_COMPOSITE);
	}

	public UrlSpecification getSingleUrl() throws PageException {
		if (! isComposite){
			return (UrlSpecification)urlSpecs.firstElement();
		}
		throw new PageException("Files for this page cannot be accessed in single file mode ",PageException.PAGECONTENT_IS_COMPOSITE);
	}

	/**
	 * This and the shortcuts below go through the getSingle methods, so they fail the same way on
	 * composite pages.
	 */
	public String getHandler() throws PageException {
		return getSingleHandler().getHandler();
	}

	public String getOperation() throws PageException {
		return getSingleHandler().getOperation();
	}

	public boolean isSuppressOutput(Row r) throws Exception {
		return getSingleHandler().isSuppressOutput(r);
	}

	public String getFullFileName() throws PageException {
		return getSingleFile().getFullFileName();
	}

	public String getFullFileName(Properties params) throws PageException {
		return getSingleFile().getFullFileName(params);
	}

	/**
	 * Counts kept specs, not nodes, so a page whose only url had empty text reports no url.
	 */
	public boolean hasHandler(){
		return handlerSpecs.size() > 0;
	}

	public boolean hasFile(){
		return fileSpecs.size() > 0;
	}

	public boolean hasUrl(){
		return urlSpecs.size() > 0;
	}

	public boolean hasExternal(){
		return externalSpecs.size() > 0;
	}

	public boolean hasProxy(){
		return proxySpecs.size() > 0;
	}

	public boolean isNameAsElement(){
		return nameAsElement;
	}

	/**
	 * Every list is assigned during construction, so on a successfully built page these iterators
	 * are not null.
	 */
	public Iterator getHandlerSpecifications(){
		if (handlerSpecs !=  null){
			return handlerSpecs.iterator();
		}
		return null;
	}

	public Iterator getFileSpecifications(){
		if (fileSpecs !=  null){
			return fileSpecs.iterator();
		}
		return null;
	}

	public Iterator getUrlSpecifications(){
		if (urlSpecs !=  null){
			return urlSpecs.iterator();
		}
		return null;
	}

	public Iterator getExternalSpecifications(){
		if (externalSpecs !=  null){
			return externalSpecs.iterator();
		}
		return null;
	}

	public Iterator getproxySpecifications(){
		if (proxySpecs !=  null){
			return proxySpecs.iterator();
		}
		return null;
	}

	/**
	 * Unlike getSingleHandler, this ignores isComposite; get(0) throws
	 * ArrayIndexOutOfBoundsException when there are no data elements.
	 */
	public HandlerSpecification getFirstHandlerSpecifications(){
		if (handlerSpecs !=  null){
			return (HandlerSpecification)handlerSpecs.get(0);
		}
		return null;
	}

	public boolean isComposite() {
		return isComposite;
	}

	public PageParams getPageParams(){
		return pageParams;
	}

	/**
	 * Returns the first stylesheet, in declaration order, whose condition holds for
	 * inputParameters, resolved to an absolute path through FileNames. Null means no condition
	 * matched or no stylesheet was configured.
	 */
	public String getXslFile(Row inputParameters) throws Exception {
		for (int i = 0; i < xslFileCondition.size(); i++) {
			if (xslFileCondition.get(i).evaluate(inputParameters)){
				return FileNames.getAbsXslFilename(param, xslFile.get(i));
			}
		}
		return null;
	}

	public String getXslFile() throws Exception {
		// Returns the first configured name as written: it is not resolved and no condition is
		// evaluated.
		return (xslFile.size() > 0) ? xslFile.get(0) : null;
	}

	public int getPageType(){
		return pageType;
	}

	public String getContentType(){
		return  contentType;
	}

	public String getModuleName() {
		return moduleName;
	}

	public boolean isJsonTypes() {
		return jsonTypes;
	}
	
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public void setContentType(String contentType){
		this.contentType = contentType;
	}

	private static String getAttribute(Node node, String attributeName) throws PageException {
		return getAttribute(node, attributeName, false);
	}

	/**
	 * getNamedItem returns null for a missing attribute, so getNodeValue throws. That failure,
	 * like a null node, becomes ATTRIBUTE_ERROR, or "" when ignoreException is set.
	 */
	private static String getAttribute(Node node, String attributeName, boolean ignoreException) throws PageException {
		try {
			return node.getAttributes().getNamedItem(attributeName).getNodeValue();
		} catch (Exception e) {
			if (! ignoreException){
				throw new PageException("PageMapper.getAttribute: attribute not found >>" + attributeName +"<<", PageException.ATTRIBUTE_ERROR);
			} else {
				return "";
			}
		}
	}

	/**
	 * Return the 'PostProcessPage' Object for this page. Returns null if no Object has been defined for this page. 
	 * @return PostProcessPage
	 */
	public PostProcessPage getPostProcessPage() throws Exception {
		// Loaded once and then cached. "fop" is excluded, so it yields null just like an unset
		// post-processor. The class comes from the thread's context class loader, and loading,
		// instantiation or the cast to PostProcessPage can throw to the caller.
		if (postProcessPage == null && postProcessor != null && ! postProcessor.equals("fop")) {
			Class c = Thread.currentThread().getContextClassLoader().loadClass(postProcessor);
			postProcessPage = (PostProcessPage) c.newInstance();
		}
		return postProcessPage;
	}
	
	public String getName(){
		return name;
	}

	public String getProfile(){
		return profile;
	}

	/**
	 * Returns null when getXslFile finds no matching stylesheet, but a chosen file the cache
	 * cannot load is reported as PAGE_NOT_FOUND.
	 */
	public Templates getTemplates(DocumentCache docCache, Row inputParameters) throws PageException, Exception {
		String fileName = getXslFile(inputParameters);
		if (fileName == null){
			return null;
		}
		println("Using template filename '"+fileName+"'" );
		Templates templates = docCache.getTemplates(fileName);
		if (templates == null){
			throw new PageException("XSL '"+ fileName +"' can not be loaded: ", PageException.PAGE_NOT_FOUND);
		}
		return templates;
	}
	
	private void println(String s){
		// The verbose and debug settings are read from param on every call, so debug output
		// follows their current values.
		if (isVerbose() || isDebug()){
			logger.debug(s);
		}
	}

	protected boolean isVerbose(){
		return param.getLocalBooleanValue("jdaf.verbose");
	}

	protected boolean isDebug(){
		return param.getLocalBooleanValue("jdaf.debug");
	}

	public int getParameterPassingSemantics() {
		return parameterPassingSemantics;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean b) {
		isDefault = b;
	}

	public String getPostProcessor() {
		return postProcessor;
	}

	public void setPostProcessor(String postProcessor) {
		this.postProcessor = postProcessor;
	}

	public boolean requiresSSL() {
		return requiresSSL;
	}

	public void setRequiresSSL(boolean requiresSSL) {
		this.requiresSSL = requiresSSL;
	}

	public boolean isReturnMetadata() {
		return returnMetadata;
	}

	public boolean isTransientSession() {
		return transientSession;
	}

	public boolean isSessionRequired() {
		return sessionRequired;
	}

	public boolean isGetPrincipal() {
		return getPrincipal;
	}

	public String getPrettyPrintPage() {
		return prettyPrintPage;
	}

	public void setPrettyPrintPage(String prettyPrintPage) {
		this.prettyPrintPage = prettyPrintPage;
	}

	public Predicate getValidationRule() {
		return validationRule;
	}

	public void setValidationRule(Predicate validationRule) {
		this.validationRule = validationRule;
	}

	public int getValidationErrorHTTPResponseCode() {
		return validationErrorHTTPResponseCode;
	}	
}
