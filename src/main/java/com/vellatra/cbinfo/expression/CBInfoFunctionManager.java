/*
 * Builds the function registry used for expression evaluation, preloaded with the built-in cbinfo
 * functions and extendable from an XML document. The constructor registers each built-in instance
 * through the inherited register method. registerFromXML then loads further functions by class
 * name from function elements under a functions node, adding them after the built-ins on the same
 * manager. Registration itself, including what happens when a name repeats, is handled by
 * FunctionManager.
 */
package com.vellatra.cbinfo.expression;

import com.vellatra.cbinfo.expression.functions.BBoxHeight;
import com.vellatra.cbinfo.expression.functions.BBoxWidth;
import com.vellatra.cbinfo.expression.functions.CreateMapFromDatasource2;
import com.vellatra.cbinfo.expression.functions.CreateMapFromExtent;
import com.vellatra.cbinfo.expression.functions.CreateMapFromExtent2;
import com.vellatra.cbinfo.expression.functions.CreateMapFromGeometry;
import com.vellatra.cbinfo.expression.functions.CreateMapFromGeometry2;
import com.vellatra.cbinfo.expression.functions.CreateMapFromPCollection2;
import com.vellatra.cbinfo.expression.functions.CreateMapFromSMQL;
import com.vellatra.cbinfo.expression.functions.CreateMapFromShapeIndex;
import com.vellatra.cbinfo.expression.functions.DBDatatype;
import com.vellatra.cbinfo.expression.functions.DBTable;
import com.vellatra.cbinfo.expression.functions.DatasourceDefined;
import com.vellatra.cbinfo.expression.functions.DatasourceHasCategory;
import com.vellatra.cbinfo.expression.functions.DatasourceHasCommand;
import com.vellatra.cbinfo.expression.functions.DatasourceHasPermission;
import com.vellatra.cbinfo.expression.functions.DatasourceServiceUrl;
import com.vellatra.cbinfo.expression.functions.DirectoryExists;
import com.vellatra.cbinfo.expression.functions.EPSGTransform;
import com.vellatra.cbinfo.expression.functions.EndpointClass;
import com.vellatra.cbinfo.expression.functions.EndpointDefined;
import com.vellatra.cbinfo.expression.functions.EndpointHasCategory;
import com.vellatra.cbinfo.expression.functions.EndpointHasPermission;
import com.vellatra.cbinfo.expression.functions.EndpointTypeDefined;
import com.vellatra.cbinfo.expression.functions.FileExists;
import com.vellatra.cbinfo.expression.functions.GetKMSTicket;
import com.vellatra.cbinfo.expression.functions.GetSavedString;
import com.vellatra.cbinfo.expression.functions.GetSfsUserPermissions;
import com.vellatra.cbinfo.expression.functions.GetTicket;
import com.vellatra.cbinfo.expression.functions.GetUserAttribute;
import com.vellatra.cbinfo.expression.functions.GetUserId;
import com.vellatra.cbinfo.expression.functions.GetUserLongId;
import com.vellatra.cbinfo.expression.functions.GetUserName;
import com.vellatra.cbinfo.expression.functions.GetUserShortId;
import com.vellatra.cbinfo.expression.functions.GuidFunction;
import com.vellatra.cbinfo.expression.functions.IsSessionValid;
import com.vellatra.cbinfo.expression.functions.MapextentFromDatasource;
import com.vellatra.cbinfo.expression.functions.MapextentFromDatasource2;
import com.vellatra.cbinfo.expression.functions.MapextentFromGeometry;
import com.vellatra.cbinfo.expression.functions.ModuleDefined;
import com.vellatra.cbinfo.expression.functions.ModuleHasPermission;
import com.vellatra.cbinfo.expression.functions.PageDefined;
import com.vellatra.cbinfo.expression.functions.ProfileDefined;
import com.vellatra.cbinfo.expression.functions.ProfileHasPermission;
import com.vellatra.cbinfo.expression.functions.ProfileHasTheme;
import com.vellatra.cbinfo.expression.functions.ProfileHasThemeGroup;
import com.vellatra.cbinfo.expression.functions.ScaleBar1;
import com.vellatra.cbinfo.expression.functions.Sq2GmlZip;
import com.vellatra.cbinfo.expression.functions.ThemeHasPermission;
import com.vellatra.cbinfo.expression.functions.ToOracleSDOGeometry;
import com.vellatra.cbinfo.expression.functions.ValueFromDatasource;
import com.vellatra.cbinfo.expression.functions.ValueFromDatasourceFilter;
import com.vellatra.cbinfo.expression.functions.XPathNodeExistsInFile;
import com.vellatra.cbinfo.expression.functions.XPathValueFromFile;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.FunctionManager;
import com.vellatra.jdaf.expression.functions.FunctionInterface;
import com.vellatra.jdaf.log.server.JdafLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CBInfoFunctionManager extends FunctionManager {

	/**
	 * Used only to record each custom function loaded from XML.
	 */
	private static final JdafLogger logger = new JdafLogger(CBInfoFunctionManager.class);
	/**
	 * Element and attribute names read by registerFromXML: function elements under a functions
	 * node, each naming its implementation class in a class attribute.
	 */
	private static final String FUNCTION="function";
	private static final String FUNCTIONS="functions";
	private static final String CLASS = "class";;
	
	/**
	 * Each built-in is registered as one instance created here; register may throw ExprException,
	 * which the constructor passes on, so a failed registration leaves no manager.
	 */
	public CBInfoFunctionManager() throws ExprException {
		// Register internal functions
		register(new ProfileDefined());
		register(new PageDefined());
		register(new DatasourceDefined());
		register(new EndpointDefined());
		register(new EndpointTypeDefined());
		register(new EndpointClass());
		register(new ModuleDefined());
		register(new CreateMapFromGeometry());
		register(new CreateMapFromShapeIndex());
		register(new CreateMapFromExtent());
		register(new CreateMapFromDatasource2());
		register(new CreateMapFromExtent2());
		register(new CreateMapFromGeometry2());
		register(new CreateMapFromPCollection2());
		register(new CreateMapFromSMQL());
		register(new FileExists());
		register(new DirectoryExists());
		register(new GetSavedString());
		register(new MapextentFromGeometry());
		register(new MapextentFromDatasource());
		register(new MapextentFromDatasource2());
		register(new ToOracleSDOGeometry());
		register(new ValueFromDatasource());
		register(new ValueFromDatasourceFilter());
		register(new ProfileHasTheme());
		register(new ProfileHasThemeGroup());
		register(new ScaleBar1());
		register(new GetKMSTicket());
		register(new GetTicket());
		register(new EPSGTransform());
		register(new DatasourceHasCategory());
		register(new DatasourceHasCommand());
		register(new EndpointHasCategory());
		register(new DBDatatype());
		register(new DBTable());
		register(new BBoxWidth());
		register(new BBoxHeight());
		register(new IsSessionValid());
		register(new GuidFunction());
		register(new GetUserId());
		register(new GetUserLongId());
		register(new GetUserShortId());
		register(new GetUserName());
		register(new GetUserAttribute());
		register(new XPathValueFromFile());
		register(new XPathNodeExistsInFile());
		register(new EndpointHasPermission());
		register(new DatasourceHasPermission());
		register(new ModuleHasPermission());
		register(new ProfileHasPermission());
		register(new ThemeHasPermission());
		register(new Sq2GmlZip());
		register(new GetSfsUserPermissions());
		register(new DatasourceServiceUrl());
	}
	
	/**
	 * Reads custom functions from doc; a document without a functions node registers nothing, and
	 * a null node list is treated as empty. Each function entry must name a class that implements
	 * FunctionInterface and has an accessible no-argument constructor, e.g. class
	 * com.vellatra.cbinfo.expression.functions.CBInfoTestFunction registers a function named
	 * CBInfoTestFunction.
	 */
	public void registerFromXML(Document doc) throws Exception {
		Node functionsNode = XMLTools2.getNode(doc, FUNCTIONS);
		if (functionsNode != null) {
			NodeList nl = XMLTools2.getNodeList(functionsNode, FUNCTION);
			for (int i=0; nl != null && i<nl.getLength(); i++) {
				Node n = nl.item(i);
				String clName = XMLTools2.getAttribute(n, CLASS);
				// A missing class attribute stops the loop with an exception; functions registered
				// from earlier entries stay registered.
				if (clName == null) {
					throw new Exception("Classname missing in function definition");
				}
				// Class.forName loads with this class's loader; an unknown name throws
				// ClassNotFoundException out of this method.
				Class cl = Class.forName(clName);
				// newInstance runs the no-argument constructor; a class that is not a
				// FunctionInterface fails here with ClassCastException before anything is logged
				// or registered.
				FunctionInterface f = (FunctionInterface)cl.newInstance();
				// The log pairs the function's own name with the class it came from.
				logger.info("Registering custom function '" + f.getName() + "' from class '" + clName + "'.");
				register(f);
			}
		}
	}
}
