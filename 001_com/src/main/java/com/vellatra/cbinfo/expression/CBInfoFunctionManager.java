/*
 * Builds the registry of expression functions that this application offers on top of whatever the
 * base FunctionManager sets up. The constructor creates one instance of each built-in function
 * class and passes it to register, grouped as admin, map, file, database/GIS, other and additional
 * functions. registerFromXML adds more functions to the same manager at run time: it creates an
 * instance of each class named by a function element's class attribute, using the no-argument
 * constructor. Both paths end in the inherited register call. Custom functions from XML can only
 * be added to a constructed manager, so they are registered after all built-in ones.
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
import com.vellatra.cbinfo.expression.functions.CreateMapFromShapeIndex;
import com.vellatra.cbinfo.expression.functions.DatasourceDefined;
import com.vellatra.cbinfo.expression.functions.DatasourceHasCategory;
import com.vellatra.cbinfo.expression.functions.DatasourceHasCommand;
import com.vellatra.cbinfo.expression.functions.DirectoryExists;
import com.vellatra.cbinfo.expression.functions.EPSGTransform;
import com.vellatra.cbinfo.expression.functions.EndpointClass;
import com.vellatra.cbinfo.expression.functions.EndpointDefined;
import com.vellatra.cbinfo.expression.functions.EndpointHasCategory;
import com.vellatra.cbinfo.expression.functions.EndpointTypeDefined;
import com.vellatra.cbinfo.expression.functions.FileExists;
import com.vellatra.cbinfo.expression.functions.GetKMSTicket;
import com.vellatra.cbinfo.expression.functions.GetSavedString;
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
import com.vellatra.cbinfo.expression.functions.PageDefined;
import com.vellatra.cbinfo.expression.functions.ProfileDefined;
import com.vellatra.cbinfo.expression.functions.ProfileHasTheme;
import com.vellatra.cbinfo.expression.functions.ProfileHasThemeGroup;
import com.vellatra.cbinfo.expression.functions.ScaleBar1;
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

/**
 * Each instance gets the built-in functions registered in its constructor, plus any registered
 * later through registerFromXML.
 */
public class CBInfoFunctionManager extends FunctionManager {
    /**
     * Shared by all instances and used only to log each custom function registered from XML.
     */
    private static final JdafLogger logger = new JdafLogger(CBInfoFunctionManager.class);

    /**
     * Element and attribute names that registerFromXML expects: function elements under a
     * functions node, each naming its implementation class in a class attribute.
     */
    private static final String FUNCTION = "function";
    private static final String FUNCTIONS = "functions";
    private static final String CLASS = "class";

    @SuppressWarnings("deprecation")
    public CBInfoFunctionManager() throws ExprException {
        // Runs before any register call here, so whatever the base class initializes is already in
        // place when the functions below are added.
        super();
        
        //####################################################################################################################
        // Register common functions - admin
        //####################################################################################################################
        
        register (new ProfileDefined());
        register (new PageDefined());
        register (new DatasourceDefined());
        register (new EndpointDefined());
        register (new EndpointTypeDefined());
        register (new EndpointClass());
        register (new ModuleDefined());

        //####################################################################################################################
        // Register common functions - map
        //####################################################################################################################

        register (new CreateMapFromGeometry());
        register (new CreateMapFromShapeIndex());
        // CreateMapFromExtent, CreateMapFromDatasource2 and CreateMapFromExtent2 each return the
        // URL of a rendered map image from evaluateString and throw for every other return type.
        register (new CreateMapFromExtent());
        register (new CreateMapFromDatasource2());
        register (new CreateMapFromExtent2());
        register (new CreateMapFromGeometry2());
        register (new CreateMapFromPCollection2());
        

        
        //####################################################################################################################
        // Register common functions - files
        //####################################################################################################################

        register (new FileExists());
        register (new DirectoryExists());
        register (new GetSavedString());
        
        //####################################################################################################################
        // Register common functions - database/gis
        //####################################################################################################################

        register (new MapextentFromGeometry());
        register (new MapextentFromDatasource());
        register (new MapextentFromDatasource2());
        register (new ToOracleSDOGeometry());
        register (new ValueFromDatasource());
        register (new ValueFromDatasourceFilter());

        //####################################################################################################################
        // Register common functions - other
        //####################################################################################################################

        register (new ProfileHasTheme());
        register (new ProfileHasThemeGroup());
        register (new ScaleBar1());
        register (new GetKMSTicket());
		register (new GetTicket());
		register (new EPSGTransform());
		
        //####################################################################################################################
        // Register additional functions
        //####################################################################################################################
		
        register (new DatasourceHasCategory());
        register (new DatasourceHasCommand());
        register (new EndpointHasCategory());
        // bboxwidth and bboxheight return the width and height of a bounding box given as a
        // delimited string of four numbers.
        register (new BBoxWidth());
        register (new BBoxHeight());
        register (new IsSessionValid());
        register (new GuidFunction());
        register (new GetUserId());
        register (new GetUserLongId());
        register (new GetUserShortId());
        register (new GetUserName());
        register (new GetUserAttribute());
        register (new XPathValueFromFile());
        register (new XPathNodeExistsInFile());
        
    }

    /**
     * Reads the custom function list from doc and registers one new instance per function element,
     * in document order. If no functions node is found, or it has no function elements, nothing is
     * registered and the method returns normally. Example: a functions node holding one function
     * element whose class is com.vellatra.cbinfo.expression.functions.CBInfoTestFunction registers
     * one instance of that class, and the log shows the name CBInfoTestFunction.
     */
    public void registerFromXML (Document doc) throws Exception {
        Node functionsNode = XMLTools2.getNode(doc, FUNCTIONS);
        if (functionsNode != null) {
            NodeList nl = XMLTools2.getNodeList(functionsNode, FUNCTION);
            // The null check sits in the loop condition, so a null node list ends the loop before
            // any item is read.
            for (int i=0;(nl != null) && (i < nl.getLength()); i++) {
                Node n = nl.item(i);

                String clName = XMLTools2.getAttribute(n, CLASS);
                // Elements are handled one at a time. When one element fails, functions from
                // earlier elements stay registered and the later elements are never processed.
                if (clName ==null) throw new Exception ("Classname missing in function definition");

                // The class must be on the classpath and have an accessible no-argument
                // constructor. Otherwise Class.forName or newInstance throws, and the exception
                // leaves this method.
                Class clazz = Class.forName(clName);
                // Throws ClassCastException if the named class does not implement
                // FunctionInterface, before anything is registered for that element.
                FunctionInterface f = (FunctionInterface) clazz.newInstance();
                // The logged name comes from the instance's getName, which can differ from the
                // class name.
                logger.info("Registering custom function '" + f.getName() + "' from class '" + clName + "'.");
                register (f);
            }
        }
    }


}
