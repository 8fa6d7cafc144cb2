/*
 * Parses one page element of an XML configuration into the description a dispatcher reads when
 * serving that page. The constructor does all parsing in one pass. It reads the page attributes,
 * the conditional stylesheets and a validation predicate. It then builds lists of handler, file,
 * URL, external and proxy specifications from the child elements. The single-item accessors such
 * as getSingleHandler only work when the page is not composite. At request time, getXslFile and
 * getTemplates test the stylesheet conditions in order, and getPostProcessPage loads the
 * post-processor class on first use and caches it.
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
	
	private static final String ERRORCODE = "errorcode";

	private static final JdafLogger logger = new JdafLogger(Page.class);
	
	private static final String OUTPUTNAME = "outputname";

	private static final String     SESSIONREQUIRED = "sessionrequired";
	
	private static final String     VALIDATE =                "validate";
	
	private static final String		SUPPRESSOUTPUT   =        "suppressoutput";
	
	private static final String     TRANSIENTSESSION = "transientsession";

	private static final String		SERVICEURL       =        "serviceurl";

	private static final String     CLASS =                   "class";

	private static final String     OPERATION =               "operation";

	private static final String     HANDLER =                 "handler";

	private static final String     NAMEASELEMENT =  "nameaselement";
	
	private static final String     EXTERNAL =                "external";
	
	private static final String     PROXY =                   "proxy";
	                                          
	private static final String		URL =                     "url";
	                                                  
	private static final String     FILE =                    "file";
	                                          
	private static final String     DATA =                    "data";
	 
	private static final String     POSTPROCESSOR =           "postprocessor";

	private static final String		STYLESHEET =              "stylesheet";

	private static final String     PROFILE =                 "profile";

	private static final String		RESULTPASSING = 		   "resultpassing";
	
	private static final String     CONTENTTYPE =             "contenttype";
	
	private static final String     NAME =                    "name";
	
	private static final String     FILENAME =                "filename";
	
	private static final String     FILEPATH =                "filepath";
	
	private static final String		FILENAME_PARAM =          "filename_param";

	private static final String 	NAME_IN_URL =             "name_in_url";
	
	private static final String     REQUIRES_SSL =            "requires-ssl";
	
	private static final String     DEFAULT =                 "default";
   
   private static final String 	  RETURNMETADATA =          "returnmetadata";
  
   private static final String 	  CONDITION =               "condition";

	/**
	 * Starts at 0 and no code in this class assigns it.
	 */
	private int pageType = 0;
	
	private String name;
	
	private String moduleName = null;
	
	/**
	 * Kept index-aligned with xslFileCondition: the constructor adds exactly one predicate for
	 * each stylesheet it accepts, so entry i of one list belongs to entry i of the other.
	 */
	private Vector<String> xslFile = new Vector<String>();
	private Vector<Predicate> xslFileCondition = new Vector<Predicate>();

	/**
	 * Each of these Vectors is assigned by the constructor, possibly empty, so after successful
	 * construction none of them is null.
	 */
	private Vector handlerSpecs;  
	
	private Vector fileSpecs; 

	private Vector urlSpecs; 
	
	private Vector externalSpecs; 

	private Vector proxySpecs; 
	
	private String profile;

	private String contentType;
	
	private String postProcessor;
		
	private PageParams pageParams;

	/**
	 * True when the page has more than one data, file and url child combined; externals and
	 * proxies are not counted.
	 */
	private boolean isComposite;
	
	private boolean nameAsElement;

   	private Predicate validationRule = null; 
 
   	/**
   	 * Stays 0 unless the page's own validate element carries an errorcode attribute.
   	 */
   	private int validationErrorHTTPResponseCode = 0;

	private CBInfoParam param = null;

	private boolean isDefault = false;

	private boolean requiresSSL = false;

	private PostProcessPage postProcessPage = null;
	
	private boolean returnMetadata = false;
	private boolean transientSession = false;
	private boolean sessionRequired = false;
	 
	private String prettyPrintPage = null;
	
	/**
	 * Index into JDAFRequestConst.shortSemanticsNames, chosen from the resultpassing attribute; 1
	 * when the attribute is absent or empty.
	 */
	private int parameterPassingSemantics = 1;
	
	/** constructor with cbinfo parameter objetct. **/
	public Page(CBInfoParam param, Node pageNode) throws PageException, Exception {
		this.param = param;
		try {
			// Captured before any parsing, so the serialized page text is stored even if a later
			// step throws.
			prettyPrintPage = XMLTools2.prettyPrintToString(pageNode);
			
			// The name attribute is mandatory: the two-argument getAttribute throws a
			// PageException when it is missing.
			name = getAttribute(pageNode,NAME);
			          
			try {
				// A missing contenttype attribute makes getAttribute throw, and the catch falls
				// back to text/html.
				contentType = getAttribute(pageNode, CONTENTTYPE).trim();
			}
			catch (Exception e) {
				contentType = "text/html";
			}
			
			// With ignoreException set, an absent attribute comes back as an empty string, which
			// keeps the default semantics of 1.
			String s = getAttribute(pageNode, RESULTPASSING, true).trim();
			if( s.equals("") )
				;
			else {
				boolean found=false;
				// Matching ignores case and does not stop at the first hit, so if the names array
				// held the same text twice, the later index would win; an unknown name is rejected
				// with a PageException.
				for(int i=0; i<JDAFRequestConst.shortSemanticsNames.length; i++)
					if(s.equalsIgnoreCase(JDAFRequestConst.shortSemanticsNames[i])) {
						parameterPassingSemantics = i;
						found=true;
					}
				
				if(!found)
					throw new PageException("Invalid value for '" + RESULTPASSING + "' attribute: '"+s+"'", 3);
			}
			
			// Absent attributes reach StringUtil.isTrue as empty strings, because getAttribute was
			// called with ignoreException set.
			returnMetadata = StringUtil.isTrue(getAttribute(pageNode,RETURNMETADATA, true));
          transientSession = StringUtil.isTrue(getAttribute(pageNode,TRANSIENTSESSION, true));
        sessionRequired = StringUtil.isTrue(getAttribute(pageNode,SESSIONREQUIRED, true));
			// XMLTools2.booleanValue receives false as the value to use when the attribute is
			// missing.
			isDefault = XMLTools2.booleanValue( XMLTools2.getAttribute(pageNode,DEFAULT) , false);

			requiresSSL = XMLTools2.booleanValue( XMLTools2.getAttribute(pageNode,REQUIRES_SSL) , false);

			// The profile comes from a child element's text rather than an attribute, and it is
			// trimmed only when present.
			profile = XMLTools2.getNodeValue(pageNode, PROFILE);
			
			if(profile !=null)
					profile=profile.trim();

			NodeList xslFileNL = XMLTools2.getNodeList(pageNode,STYLESHEET);
			for (int i = 0; xslFileNL!=null && i<xslFileNL.getLength(); i++) {
				Node xslFileNode = xslFileNL.item(i);
				if (xslFileNode != null) {
					String value =XMLTools2.getNodeValue(xslFileNode);
					// Blank stylesheet entries are skipped together with their condition, which
					// keeps the two lists aligned.
					if (value!=null && !value.trim().equals("")) {
						xslFile.add(value.trim());
						
						String condition = XMLTools2.getAttribute(xslFileNode, CONDITION);
						if(condition!=null && !condition.trim().equals("")) {
							xslFileCondition.add(new Predicate(condition.toString()));
						}
						else {
							// A stylesheet without a condition gets the predicate "true", so it
							// matches any input. For example, with A conditioned on x and B
							// unconditioned, getXslFile picks B whenever x is false.
							xslFileCondition.add(new Predicate("true"));						
						}
					}
				}
			}
			

			postProcessor = getAttribute(pageNode,POSTPROCESSOR, true);
			if(postProcessor!=null)
				postProcessor=postProcessor.trim();
			// An empty postprocessor attribute is turned into null, so getPostProcessPage never
			// tries to load a class for it.
			if(postProcessor.equals(""))
				postProcessor=null;
				

			// A page-level validate element overrides the global rule. Its optional errorcode is
			// parsed as an int, and a non-numeric value throws NumberFormatException out of the
			// constructor.
			String validationRule = XMLTools2.getNodeValue(pageNode, VALIDATE);
			if (validationRule != null) {
				this.validationRule = new Predicate(validationRule);
				String errorCodeStr = XMLTools2.getAttribute(XMLTools2.getNode(pageNode, VALIDATE), ERRORCODE);
				if (errorCodeStr != null && !errorCodeStr.trim().equals("")) {
					validationErrorHTTPResponseCode = Integer.parseInt(errorCodeStr.trim());
				}
			}
			else {
				// Fallback rule taken from the global cbinfo.page.validate.expression setting; in
				// this case the error code stays 0.
				String rule = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.page.validate.expression");
				if(rule != null && !rule.trim().equals("")) {
					this.validationRule = new Predicate(rule);
				}
			}

			NodeList handlerNodes;
			NodeList fileNodes;
			NodeList urlNodes;
			NodeList externalNodes;
			NodeList proxyNodes;
			String nameAsElementStr;
			handlerSpecs = new Vector();
			handlerNodes = XMLTools2.getNodeList(pageNode, DATA);  
			fileNodes =   XMLTools2.getNodeList(pageNode, FILE);  
			urlNodes =    XMLTools2.getNodeList(pageNode, URL);  
			externalNodes =    XMLTools2.getNodeList(pageNode, EXTERNAL);
			proxyNodes =    XMLTools2.getNodeList(pageNode, PROXY);   
			nameAsElementStr = XMLTools2.getNodeValue(pageNode, NAMEASELEMENT);  

			nameAsElement = StringUtil.isTrue(nameAsElementStr);
			
			// For example, one data child plus one file child gives 2, which makes the page
			// composite. A single data child gives 1, which is not composite, so getSingleHandler
			// works.
			isComposite = (handlerNodes.getLength()+fileNodes.getLength()+urlNodes.getLength())>1;

			// Handlers
			for (int i = 0; i < handlerNodes.getLength(); i++) {
			
				Node dataNode = handlerNodes.item(i);
				HandlerSpecification hs = new HandlerSpecification();

				// Handler and operation are mandatory attributes; a missing one aborts the page
				// with a PageException.
				hs.setHandler(getAttribute(dataNode,HANDLER));
				hs.setOperation(getAttribute(dataNode, OPERATION));
				// The output name is only set when the attribute exists, leaving it null otherwise
				// rather than an empty string.
				if (XMLTools2.getAttribute(dataNode,OUTPUTNAME) != null) {
					hs.setOutputName(getAttribute(dataNode,OUTPUTNAME, true));
				}
				
				// These raw attribute values are null when absent, which leaves the handler's
				// suppressOutput and condition predicates null.
				hs.setSuppressOutput(XMLTools2.getAttribute(dataNode,SUPPRESSOUTPUT));

				hs.setCondition(XMLTools2.getAttribute(dataNode,CONDITION));
				
				{
					Node inputTransformationNode = XMLTools2.getNode(dataNode, "inputtransformation");
					if(inputTransformationNode != null) {
						// A transformation element must carry a type attribute;
						// processTransformation turns the type and the element content into a
						// single specification string.
						String inputTransformationType = getAttribute(inputTransformationNode,"type");
						hs.setInputTransformationSpecification(processTransformation(inputTransformationType, inputTransformationNode));
					}
				}

         {
            Node outputTransformationNode = XMLTools2.getNode(dataNode, "outputtransformation");
            if(outputTransformationNode != null) {
               String outputTransformationType = getAttribute(outputTransformationNode,"type");
               hs.setOutputTransformationSpecification(processTransformation(outputTransformationType, outputTransformationNode));
            }
         }
				// url-parameters takes precedence; session-variables is only read when
				// url-parameters is absent, and both are parsed the same way.
				Node requestParametersNode = XMLTools2.getNode(dataNode, "url-parameters");
				if(requestParametersNode==null)
					requestParametersNode = XMLTools2.getNode(dataNode, "session-variables");
				if( requestParametersNode != null ) {
					hs.setHandlerParams( new PageParams( requestParametersNode ));
				}
				handlerSpecs.add(hs);						
			}	

			// Files
			fileSpecs = new Vector();
			for (int i = 0; i < fileNodes.getLength(); i++) {
				Node fileNode = fileNodes.item(i);
				// Every file spec starts with the cbinfo.data.dir setting as its base path.
				FileSpecification fs = new FileSpecification(param.getLocalStringValue("cbinfo.data.dir"));
				boolean isNameInUrl = XMLTools2.booleanValue( XMLTools2.getAttribute(fileNode,NAME_IN_URL) , false);
				fs.setName_in_url(isNameInUrl);
				
				// In name-in-URL mode, the file name is read from the request parameter given by
				// filename_param, and a non-empty filepath attribute replaces the data directory
				// as the base. Otherwise a fixed filename is used.
				if( isNameInUrl ) {
				  fs.setFileNameParam(XMLTools2.getAttribute(fileNode, FILENAME_PARAM));

				  String fp = XMLTools2.getAttribute(fileNode, FILEPATH);
				  if( fp != null && !fp.equals("") )
 					  fs.setFilePath(fp);
				}
				else
				  fs.setFileName(XMLTools2.getAttribute(fileNode, FILENAME));

				fileSpecs.add(fs);						
			}		
			
			// URLs
			urlSpecs = new Vector();
			for (int i = 0; i < urlNodes.getLength(); i++) {
				Node urlNode = urlNodes.item(i);
				String url = XMLTools2.getNodeValue(urlNode);
				// URL elements with empty text are dropped instead of producing a specification.
				if( url != null && url.length() > 0 ) {
					UrlSpecification us = new UrlSpecification(url);
					urlSpecs.add(us);						
				}
			}			

			// Externals
			externalSpecs = new Vector();
			for (int i = 0; externalNodes!=null && i < externalNodes.getLength(); i++) {
				Node externalNode = externalNodes.item(i);

				String className = XMLTools2.getAttribute(externalNode, CLASS);
				// A blank or missing class attribute rejects the whole page.
				if( className == null || className.trim().equals("") ) {
					throw new PageException("'class' attribute missing in '" + EXTERNAL + "'.", 3);
				}
				
				ExternalSpecification es = new ExternalSpecification();
				es.setClassName(className);

				Node requestParametersNode = XMLTools2.getNode(externalNode, "url-parameters");
				if(requestParametersNode==null)
					requestParametersNode = XMLTools2.getNode(externalNode, "session-variables");
				if ( requestParametersNode != null ) {
					es.setExternalParams( new PageParams( requestParametersNode ) );
				}
				
				externalSpecs.add(es);	
			}			

			// Proxies
			proxySpecs = new Vector();
			for (int i = 0; proxyNodes!=null && i < proxyNodes.getLength(); i++) {
				Node proxyNode = proxyNodes.item(i);

				String serviceUrl = XMLTools2.getAttribute(proxyNode, SERVICEURL);
				// Each proxy needs a non-blank serviceurl; its value is passed to
				// ProxySpecification untrimmed.
				if( serviceUrl == null || serviceUrl.trim().equals("") ) {
					throw new PageException("'serviceeurl' attribute missing in '" + PROXY + "'.", 3);
				}
				
				ProxySpecification ps = new ProxySpecification(serviceUrl);
				proxySpecs.add(ps);	
			}			
						
			// Page Params
			Node pageParametersNode = XMLTools2.getNode(pageNode, "url-parameters");
			if(pageParametersNode==null)
				pageParametersNode = XMLTools2.getNode(pageNode, "session-variables");
			if ( pageParametersNode != null ) {
				pageParams = new PageParams( pageParametersNode );
			}
 
		}
		catch( TransformerException e ) {
			println(e.getMessage());
			throw new PageException( e , "Error in page '+" + name + "'" , 3 );
		}
		
	}

	/**
	 * Encodes a transformation as "type;payload". A stylesheet gives "stylesheet;<trimmed text>",
	 * and a javaclass with class a.B and method run gives "javaclass;a.B:run". The expression type
	 * yields null. Any failure, including an unknown type name rejected by valueOf, is rethrown as
	 * a generic Exception wrapping the cause.
	 */
	private String processTransformation(String transformationType, Node tranformationNode) throws Exception 
	{
		try 
		{
			String transformation = XMLTools2.getNodeValue(tranformationNode);
			
			if(transformation == null) transformation = "";
				
			switch(CBInfoRequestTransformation.TransformationType.valueOf(transformationType))
			{
			case stylesheet:			
				return transformationType + ";" + transformation.trim();
			case expression:
				return null;
			case javaclass:
				{
					Node classNode = XMLTools2.getNode(tranformationNode, "class");
					
					String classStr = "";
					if(classNode != null) { classStr = XMLTools2.getNodeValue(classNode).trim();}
					
					// The class child must have a method attribute: the two-argument getAttribute
					// throws instead of returning null, and that exception is rewrapped by the
					// catch below.
					String method = getAttribute(classNode,"method");
					if(method == null) { method = ""; }
					
					return transformationType + ";" + classStr.trim() + ":" + method.trim();
				}
			default:
				throw new Exception("Transformation type is not implemented: "+transformationType);
			}
		}
		catch(Exception e) 
		{
			throw new Exception("Error parsing Input/output - Transformation",e);
		}
	}
	
	/**
	 * Returns the handler.
	 */
	public HandlerSpecification getSingleHandler() throws PageException {
		// Precondition: callers should check hasHandler first. On a non-composite page with no
		// data child, firstElement throws NoSuchElementException.
		if( !isComposite )
			return (HandlerSpecification) handlerSpecs.firstElement();

		throw new PageException("Handlers for this page cannot be accessed in single handler mode ", 6);		
	}
	
	/**
	 * Returns the file.
	 */
	public FileSpecification getSingleFile() throws PageException {
		// On a non-composite page without a file child, firstElement throws
		// NoSuchElementException.
		if( !isComposite )
			return (FileSpecification) fileSpecs.firstElement();

		throw new PageException("Files for this page cannot be accessed in single file mode ", 6);		
	}

	/**
	 * Returns the url.
	 */
	public UrlSpecification getSingleUrl() throws PageException {
		// On a non-composite page without a url child, firstElement throws NoSuchElementException.
		if( !isComposite )
			return (UrlSpecification) urlSpecs.firstElement();

		throw new PageException("Files for this page cannot be accessed in single file mode ", 6);		
	}

	/**
	 * These convenience methods all go through the single-item accessors, so they throw a
	 * PageException on composite pages.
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
	 * These checks rely on the constructor having assigned every spec list, so they do not test
	 * for null.
	 */
	public boolean hasHandler() {
		return (handlerSpecs.size() > 0);
	}

	public boolean hasFile() {
		return (fileSpecs.size() > 0);
	}

	public boolean hasUrl() {
		return (urlSpecs.size() > 0);
	}

	public boolean hasExternal() {
		return (externalSpecs.size() > 0);
	}

	public boolean hasProxy() {
		return (proxySpecs.size() > 0);
	}

	public boolean isNameAsElement() {
		return nameAsElement;
	}
	
	public Iterator getHandlerSpecifications() {
		if( handlerSpecs != null )
			return handlerSpecs.iterator();

		return null;			
	}	
	
	public Iterator getFileSpecifications() {
		if( fileSpecs != null )
			return fileSpecs.iterator();

		return null;		
	}	
	
	public Iterator getUrlSpecifications() {
		if( urlSpecs != null )
			return urlSpecs.iterator();

		return null;			
	}
	
	public Iterator getExternalSpecifications() {
		if( externalSpecs != null )
			return externalSpecs.iterator();

		return null;			
	}	
	
	public Iterator getproxySpecifications() {
		if( proxySpecs != null )
			return proxySpecs.iterator();

		return null;			
	}	

	public HandlerSpecification getFirstHandlerSpecifications() {
		// get(0) throws ArrayIndexOutOfBoundsException when the page has no data child, even
		// though the Vector itself is non-null.
		if( handlerSpecs != null )
			return (HandlerSpecification) handlerSpecs.get(0);

		return null;			
	}
	
	public boolean isComposite() {
		return isComposite;
	}
	
	public PageParams getPageParams() {
		return pageParams;
	}

	/** Returns the absolute name of the first xslFile whose condition holds for the input parameters **/
	public String getXslFile(Row inputParameters) throws Exception {
		// Conditions are tested in configuration order, and the first one that holds decides the
		// stylesheet. The result is null when no stylesheet is configured or none matches.
		for (int i = 0; i < xslFileCondition.size(); i++) {
			if (xslFileCondition.get(i).evaluate(inputParameters)) {				
				return FileNames.getAbsXslFilename(param,xslFile.get(i));
			}
		}
		return null; 
	}
	
	/** Returns the first xslFile in the list, ignoring its condition **/
	public String getXslFile() throws Exception {
		// Returns the configured name as written, without resolving it to an absolute path.
		return (xslFile.size() > 0 ? xslFile.get(0) : null);
	}

	public int getPageType() {
		return pageType;
	}

	public String getContentType() {
		return contentType;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String string) {
		moduleName = string;
	}

	public void setContentType(String string) {
		contentType = string;
	}


	private static String getAttribute(Node node, String attributeName) throws PageException {
		return getAttribute(node, attributeName, false) ;
	}
	
	/**
	 * Any failure, such as a null node or a missing attribute that makes getNamedItem return null,
	 * is caught. The method then either throws a PageException or returns an empty string, so it
	 * never returns null for a missing attribute.
	 */
	private static String getAttribute(Node node, String attributeName, boolean ignoreException) throws PageException {
		try {
			String result =  node.getAttributes().getNamedItem(attributeName).getNodeValue();
			return result;
		} catch (Exception e) {
			if( !ignoreException )
				throw new PageException( "PageMapper.getAttribute: attribute not found >>" + attributeName + "<<" , 4 );
			else
				return "";
		}		
	}

	public PostProcessPage getPostProcessPage() throws Exception {
		// The class is loaded through the thread's context class loader and built with its
		// no-argument constructor only once, then reused. A null postprocessor and the name fop
		// both yield null; a class that does not implement PostProcessPage fails with
		// ClassCastException.
		if( postProcessPage == null && postProcessor != null && !postProcessor.equals("fop") ) {
			Class c = Thread.currentThread().getContextClassLoader().loadClass(postProcessor);
			postProcessPage = (PostProcessPage) c.newInstance();
		}

		return postProcessPage;
	}

	/**
	 * Returns the name.
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the profile.
	 * @return String
	 */
	public String getProfile() {
		return profile;
	}

	/** returns the templates object **/
	public Templates getTemplates(DocumentCache docCache, Row inputParameters)
	   throws PageException, Exception {
	
		String fileName = getXslFile(inputParameters);
		// When no stylesheet condition matches, null is returned instead of an error, so the
		// caller decides what to do without a template.
		if(fileName == null) {
			return null; 
		}
		println("Using template filename '"+fileName+"'");
		Templates templates = docCache.getTemplates(fileName);

		// A file that was chosen but that the cache cannot supply is treated as an error.
		if( templates == null ) {
			throw new PageException( "XSL '" + fileName + "' can not be loaded: ", 0 );
		}

		return templates;
	}

	/**
	 * Diagnostics
	 * @param s 		String to be logged at debug level in verbose or debug mode
	 */
	private void println(String s){
		// Messages are only logged when the local jdaf.verbose or jdaf.debug setting is true.
		if (isVerbose()||isDebug())
		    logger.debug(s);
	}

	protected boolean isVerbose()
	{
		return param.getLocalBooleanValue("jdaf.verbose");
	}
	protected boolean isDebug()
	{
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

	/**
	 * 0 means the page's validate element gave no errorcode.
	 */
	public int getValidationErrorHTTPResponseCode() {
		return validationErrorHTTPResponseCode;
	}

}
