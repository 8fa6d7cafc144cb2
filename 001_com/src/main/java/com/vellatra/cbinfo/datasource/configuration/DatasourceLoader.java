package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceWithValueInterface;
import com.vellatra.cbinfo.datasource.datasourcemanager.EndpointType;
import com.vellatra.cbinfo.datasource.impl.redirect.DSRedirectContext;
import com.vellatra.cbinfo.datasource.impl.redirect.DSRedirectFactory;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.XmlFactory;
import com.vellatra.cbinfo.datasource.log.DatasourceLog;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.modules.Module;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.xml.DocumentCache;
import com.vellatra.jdaf.xml.XSLProcessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Scanner;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads datasources from XML configuration.
 */
public class DatasourceLoader
{
    private static final JdafLogger       logger                              = new JdafLogger(DatasourceLoader.class);

    /**
     * Suffix for the name of the real datasource when a log is configured. The logging wrapper
     * takes the configured name, so lookups by that name reach the wrapper.
     */
    private static final String           _ORIGINAL_WITHOUT_LOG               = "_original_without_log";
    private static final String           LOG                                 = "log";
    private static final String           PRESENTATION                        = "presentation";
    private static final String           DATASOURCE                          = "datasource";
    private static final String           REDIRECT                            = "redirect";
    private static final String           ENDPOINT                            = "endpoint";
    private static final String           HIDDEN                              = "hidden";
    private static final String           NAME                                = "name";
    private static final String           DISPLAYNAME                         = "displayname";
    private static final String           ENDPOINTTYPE                        = "endpointtype";
    private static final String           XML_FILE_LOAD                       = "xml file load";
    private static final String           DATASOURCES                         = "datasources";
    private static final String           DS_REDIRECT_ENDPOINT_TYPE_NAME      = "datasource-redirect-endpoint-type";
    private static final String           DS_REDIRECT_ENDPOINT_NAME           = "datasource-redirect-endpoint";

    
    /**
     * Prints a message to the logfile, if logging param jdaf.verbose is set.
     *
     * @param s
     *            message to print
     */
    private void println(String s)
    throws Exception
    {
        // The flag is read on every call, so a change to jdaf.verbose takes effect without
        // reloading.
        boolean verbose = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.verbose");
        if (verbose) logger.info(s);
    }

    private void printlnWarning(String s)
    throws Exception
    {
        logger.warn(s);
    }


    /**
     * Load global and module datasources via a datasource configuration
     * datasources.xml file.
     *
     * @param dm
     *            Datasource ressource
     * @param docCache
     *            Document cache to read
     * @param configFile
     *            the datasources.xml
     */
    public synchronized void load(final DatasourceManager dm,
        final DocumentCache docCache, String configFile) throws Exception
    {
        // load global datasource
        load(dm,null,docCache,null,configFile);
    }


    /**
     * Read datasources defined in a datasource node in a datasources.xml file.
     *
     * @param dm
     *            DatasourceManager where the datasoures get registered
     * @param dsNode
     *            XML datasource configuration node
     * @param configFilename
     *            name of the configuration file
     */
    public void load(final DatasourceManager dm, final Node dsNode, String configFilename)
    throws Exception
    {
        // read endpoint types
        loadEndpointTypes(dm,dsNode);
        // read endpoints
        loadEndpoints(dm,dsNode,configFilename);
        // read datasources
        loadDatasources(dm,dsNode,configFilename);
    }


    /**
     * Read datasources defined in a datasource node in a datasources.xml file.
     *
     * @param dm
     *            DatasourceManager where the datasoures get registered
     * @param datasourceDef
     *            XML datasource configuration as string
     * @param configFile
     *            name of the configuration file
     */
    public void load(final DatasourceManager dm, final StringBuffer datasourceDef, String configFile)
    throws Exception
    {
        Document dsNode = XMLTools2.createDomDocument(datasourceDef.toString());
        // The document's first child is used as the datasource node, so the root element must come
        // first in the string.
        load(dm,dsNode.getFirstChild(),configFile);
    }
    
    
    
    /**
     * Load global and module datasources via a datasource configuration
     * datasources.xml file.
     *
     * @param dm
     *            DatasourceManager to add the datasource defintions to
     * @param mm
     *            ModuleManager
     * @param docCache
     *            Document cache to read
     * @param param
     *            configuration parameter. May be null.
     * @param configFile
     *            the datasources.xml
     */
    public synchronized void load(final DatasourceManager dm,
        final ModuleManager mm, final DocumentCache docCache,CBInfoParam param, String configFile)
    throws Exception
    {
        // The redirect endpoint type must be registered before the redirect endpoint, which looks
        // the type up by name. Both are registered before any file is read, so datasources without
        // an endpoint attribute can fall back to them.
        try
        {
            // read global datasources if datasources.xml exists
            final boolean dsFileExists = new File(configFile).exists();

            // register predefined datasource redirect endpoint type
            registerRedirectorEndpointType(dm);
            // register predefined datasource redirect endpoint
            registerRedirectorEndpoint(dm);


            // read global datasources
            if (dsFileExists)
            {
                // Only the document fetch is timed, not the registration that follows.
                GlobalRessources.Timer timer = new GlobalRessources.Timer();
                println("Loading global datasources from '" + configFile + "'");
                final Document config = docCache.getDocument(configFile);

                // add loading time
                GlobalRessources.getInstance().addLoadTime("datasources",XML_FILE_LOAD,configFile,timer.elapsedInSeconds());


                // Read all global datasources
                Node dsNode = XMLTools2.getNode(config, DATASOURCES);
                // Registers endpoint types, endpoints and datasources from the global file before
                // any module file, so module definitions can refer to global endpoints.
                load(dm,dsNode,configFile);

                // The version is taken from the document cache only when the global file was
                // loaded.
                dm.setVersion(docCache.getDocumentVersion(configFile));
            } else
            {
                // A missing global file is only a warning. The redirect endpoint is still
                // registered and module files are still read.
                printlnWarning("Can't load global datasources from '"
                    + configFile + "'");
            }

            // load module datasources
            if (mm != null)
            {
                final Vector modules = mm.getModules();
                // A null module vector is treated like an empty one.
                for (int i = 0; (modules != null) && (i < modules.size()); i++)
                {
                    Module m = null;
                    try
                    {
                        m = (Module) modules.get(i);
                        String moduleDir = m.getRootDir();
                        moduleDir = FileNames.getAbsModuleFilename(param,
                            moduleDir);
                        final String moduleDatasources = moduleDir
                            + File.separator + "datasources"
                            + File.separator + "datasources.xml";

                        if (new File(moduleDatasources).exists())
                        {
                            GlobalRessources.Timer timer = new GlobalRessources.Timer();
                            println("Loading datasources from '"+ moduleDatasources + "'");
                            // The module file is registered as a dependency of the global file.
                            // This happens only when the global file exists, since otherwise
                            // nothing was cached under configFile.
                            if (dsFileExists) docCache.addDependencyTo(configFile,moduleDatasources);
                            Document dsDoc = docCache.getDocument(moduleDatasources);
                            
                            // add loading time
                            GlobalRessources.getInstance().addLoadTime("datasources",XML_FILE_LOAD,moduleDatasources,timer.elapsedInSeconds());
                            
                            Node dsNode = XMLTools2.getNode(dsDoc, DATASOURCES);
                            load(dm,dsNode,moduleDatasources);
                        }
                    } catch (final Exception e)
                    {
                        // A failing module is marked with status "datasource_error" and its error.
                        // The loop then goes on with the next module, so one bad module does not
                        // stop the others.
                        printlnWarning("Error loading module '"
                            + m.getModuleName() + "'. " + e);
                        m.setStatus("datasource_error");
                        m.setLoadError(e);
                        logger.error(e);
                    }
                }
            } // of read modules
        } catch (final Exception e)
        {
            // Wraps every failure outside the per-module handler, including one in the global
            // file, which ends the whole load.
            throw new Exception("Error loading datasource definitions. " + e, e);
        }
    }


    /**
     * Creates endpoint type objects from the XML data.
     *
     * @param dm
     *            Datasource container where to register endpoint types
     * @param dsNode
     *            datasource definition node
     */
    private void loadEndpointTypes(final DatasourceManager dm, final Node dsNode)
    throws Exception
    {
        // All endpoint types in this node are registered before any endpoint, because
        // loadEndpoints resolves types by name.
        final NodeList nl = XMLTools2.getNodeList(dsNode, ENDPOINTTYPE);
        int i = 0;
        while ((nl != null) && (i < nl.getLength()))
        {
            final Node n = nl.item(i);
            final String name = XMLTools2.getAttribute(n, NAME);
            if ((name == null) || (name.equals("")))
                throw new Exception("Name missing in endpointtype #" + i);
            // Declared outside the try so the ClassNotFoundException message can name the class.
            String factoryClassName = null;
            try
            {
                factoryClassName = XMLTools2.getNodeValue(n,"factoryclass");
                if (factoryClassName == null)
                    throw new Exception(
                        "<factoryclass> element missing in endpointtype '"
                            + name + "'");
                // read datasources configuration file
                String datasources = XMLTools2.getNodeValue(n, DATASOURCES);
                // create endpointtype
                final EndpointType endpointType = new EndpointType(
                    factoryClassName, name, datasources);
                // register endpointtype
                dm.registerEndpointType(name, endpointType);
                // The index only advances on success. Any failure throws, so the loop ends at the
                // first bad entry.
                i++;
            } catch (final ClassNotFoundException e)
            {
                // This handler must come before the general Exception handler, or Java rejects it
                // as unreachable.
                throw new Exception("Error in endpointtype definition '" + name
                    + "'. Can't load factoryclass '" + factoryClassName
                    + "'. " + e, e);
            } catch (final Exception e)
            {
                throw new Exception("Error in endpointtype definition '" + name
                    + "'. " + e, e);
            }
        }
    } // of loadEndpointTypes



    /**
     * Register internal datasource redirect endpoint types
     *
     * @param dm
     *            Datasource container where to register endpoint types
     */
    private void registerRedirectorEndpointType(final DatasourceManager dm)
    throws Exception
    {
        // No datasources template is given, so the redirect type creates no template datasources.
        final EndpointType dsRedirectEndpointType = new EndpointType(
            DSRedirectFactory.class.getName(), REDIRECT);
        // Registered under DS_REDIRECT_ENDPOINT_TYPE_NAME, while the type's own name is
        // "redirect".
        dm.registerEndpointType(DS_REDIRECT_ENDPOINT_TYPE_NAME,dsRedirectEndpointType);
    } // of registerRedirectorEndpointType



    /**
     * Creates endpoint objects from the XML data.
     *
     * @param dm
     *            Datasource container where to register endpoints
     * @param dsNode
     *            datasource definition node
     */
    private void loadEndpoints(final DatasourceManager dm, final Node dsNode, String configFilename)
    throws Exception
    {
        // Each endpoint needs a name and an endpoint type. The type must already be registered
        // from this file, an earlier file, or the predefined redirect type.
        final NodeList nl = XMLTools2.getNodeList(dsNode,ENDPOINT);
        int i = 0;
        while ((nl != null) && (i < nl.getLength()))
        {
            GlobalRessources.Timer timer = new GlobalRessources.Timer();
            final Node n = nl.item(i);
            final String name = XMLTools2.getAttribute(n, NAME);
            if ((name == null) || (name.equals("")))
                throw new Exception("Name missing in endpoint #" + i);
            final String endpointTypeName = XMLTools2.getAttribute(n,
                ENDPOINTTYPE);
            if ((endpointTypeName == null) || (endpointTypeName.equals("")))
                throw new Exception("Endpointtype missing in endpoint '" + name
                    + "'");
            InputStream is = null;
            try
            {
                // get log template to use
                String log = XMLTools2.getAttribute(n, LOG);
                // get endpoint type
                final EndpointType endpointType = dm
                    .getEndpointType(endpointTypeName);
                // A type defined later in the same file is not visible here only if it was not in
                // this node's endpointtype list; all of those were registered first.
                if (endpointType == null)
                    throw new Exception("Endpointtype '" + endpointTypeName
                        + "' not defined");
                // create endpoint
                final Endpoint endpoint = endpointType.getFactory().createEndpoint(n);
                // register endpoint
                dm.registerEndpoint(name,endpoint,endpointTypeName);
                // The config node and file name are stored after registration, keyed by the
                // endpoint name.
                dm.setEndpointConfigNode(name, n);
                dm.setEndpointConfigFilename(name,configFilename);
                if ((log != null) && (!log.equals("")))
                {
                    dm.setEndpointLog(name, log);
                }
                // read datasourcetemplate associated to endpointtype and create
                // datasources
                if (endpointType.getDatasources() != null)
                {
                    // The endpoint type's datasources template is run through the document cache's
                    // XSLT and written to a temp file. It is then read back, so every endpoint of
                    // this type gets its own copy of the template datasources.
                    String fileName = endpointType.getDatasources();
                    // check if it is a param or a real filename
                    fileName = FileNames.getAbsFilename(null, fileName);

                    // process xslt and create temp file
                    fileName = GlobalRessources.getInstance()
                        .getDocumentCache()
                        .processAndCreateTempFile(fileName);

                    // check if xslt transformed template exists
                    if (new File(fileName).exists())
                    {
                        // With "\Z" as delimiter the whole file is read as a single token.
                        Scanner scanner = new Scanner(	new File(fileName) );
                        String output;
                        try
                        {
                            output = scanner
                            	.useDelimiter("\\Z")
                            	.next();
                        } finally
                        {
                            scanner.close();
                        }

                        // A template that is only whitespace creates no datasources for this
                        // endpoint.
                        if( output!=null && output.trim().length() > 0 )
                        {
                            // replace [endpoint] with real endpoint name
                            output = StringUtil.replaceAll(output, "[endpoint]",name, 100);

                            // create stream
                            is = new ByteArrayInputStream(
                                output.getBytes("UTF-8"));

                            // create xml document
                            final Document dsDoc = XSLProcessor.buildDocument(is);
                            // node for <datasources>
                            Node dsTemplateNode = XMLTools2.getNode(dsDoc,DATASOURCES);
                            // load datasource definitions
                            loadDatasources(dm,dsTemplateNode,null);

                            // The stream is closed on success here and on failure in the handler
                            // below.
                            is.close();
                        }
                    } else
                        throw new Exception("Datasource file '" + fileName
                            + "' for endpoint type '" + endpointTypeName
                            + "' does not exist.");
                }
                
                // add loading time
                GlobalRessources.getInstance().addLoadTime("datasources","endpointtype "+endpointType.getName(),"endpoint "+endpoint.getName(),timer.elapsedInSeconds());
                
                // The index only advances on success. The first failing endpoint ends the loop
                // with an exception.
                i++;
            } catch (final Exception e)
            {
                // Closes the template stream if the failure happened after it was opened.
                if (is != null)
                {
                    is.close();
                    is = null;
                }
                // Failures from template datasources also surface here, wrapped under the
                // endpoint's name.
                throw new Exception("Error in endpoint definition '" + name
                    + "'. " + e, e);
            }
        }
    } // of loadEndpoints



    /**
     * Register internal datasource redirect endpoint
     *
     * @param dm
     *            Datasource container where to register the endpoint
     */
    private void registerRedirectorEndpoint(final DatasourceManager dm)
    throws Exception
    {
        // get endpoint type
        final EndpointType dsRedirectEndpointType = dm
            .getEndpointType(DS_REDIRECT_ENDPOINT_TYPE_NAME);
        // create endpoint
        final Endpoint endpointRedirectEndpoint = dsRedirectEndpointType.getFactory()
            .createEndpoint(null);
        // register endpoint
        dm.registerEndpoint(DS_REDIRECT_ENDPOINT_NAME,endpointRedirectEndpoint,DS_REDIRECT_ENDPOINT_TYPE_NAME);

    } // of registerRedirectorEndpoint




    /**
     * Creates datasource objects from the XML data.
     *
     * @param dm
     *            DatasoureManager
     */
    private void loadDatasources(final DatasourceManager dm, final Node dsNode, String configFilename)
    throws Exception
    {
        // Each datasource needs a name. Every failure is logged and rethrown, which ends the loop.
        final NodeList nl = XMLTools2.getNodeList(dsNode, DATASOURCE);
        int i = 0;
        while ((nl != null) && (i < nl.getLength()))
        {
            final Node n = nl.item(i);
            String name = XMLTools2.getAttribute(n, NAME);
            if ((name == null) || (name.equals("")))
                throw new Exception("Name missing in datasource #" + i);
            String displayName = XMLTools2.getAttribute(n, DISPLAYNAME);
            // Only a missing displayname falls back to the name; an empty one is kept.
            if ( displayName==null ) displayName=name;
            boolean hidden = StringUtil.isTrue(XMLTools2.getAttribute(n, HIDDEN));
            try
            {
                GlobalRessources.Timer timer = new GlobalRessources.Timer();
                String endpoint = XMLTools2.getAttribute(n, ENDPOINT);
                // Without an endpoint attribute the datasource is bound to the predefined redirect
                // endpoint.
                if ((endpoint == null) || (endpoint.equals("")))
                    endpoint=DS_REDIRECT_ENDPOINT_NAME;
                // The log comes from the datasource attribute, else from its endpoint. A true
                // value is replaced by the template named in cbinfo.dslog.template. Any other
                // value is used as the log template document name.
                String log = XMLTools2.getAttribute(n, LOG);
                if ((log == null) || (log.equals("")))
                    log = dm.getEndpointLog(endpoint);
                if( StringUtil.isTrue(log)==true )
                    log = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.dslog.template");
                String presentation = XMLTools2.getAttribute(n, PRESENTATION);
                // A blank presentation is treated as none.
                if ( presentation!=null && presentation.trim().equals("") ) presentation = null;

                // get datasource endpoint type from endpoint
                final String endpointTypeName = dm.getEndpointTypeName(endpoint);
                // get endpointType
                final EndpointType endpointType = dm.getEndpointType(endpointTypeName);
                // get endpoint
                final Endpoint endp = dm.getEndpoint(endpoint);
                if ( endp==null ) throw new Exception("Endpoint '"+endpoint+"' not defined or is empty");

                // create datasource context. The context holds special
                // datasource properties read from the datasource node
                // e.g. key columns
                final XmlFactory fac = endpointType.getFactory();
                // The context is created first because the factory needs it to create the
                // commands.
                final Object context = fac.createContext(n, endp);
                // create commands from configuration instance
                final Command[] commands = endpointType.getFactory()
                    .createCommands(n, context);

                // A datasource without commands is rejected, so every registered datasource has at
                // least one command.
                Datasource datasource = null;
                // There must not be defined datasources without defined commands
                if ((commands == null) || (commands.length == 0))
                    throw new Exception("No commands defined");
                else
                {
                    // A log is defined
                    String dsNameWithLog = null;
                    // With a log, the real datasource is registered under the suffixed name and a
                    // redirecting wrapper takes the configured name. For example, "orders" becomes
                    // "orders_original_without_log" and the wrapper is "orders".
                    if (log!=null)
                    {
                        dsNameWithLog = name;
                        name = name+_ORIGINAL_WITHOUT_LOG;
                    }
                    // create datasource
                    datasource = new DatasourceWithValueInterface(name,displayName,endp);
                    // Overridden to true further down when a log wrapper is created.
                    datasource.setHidden(hidden);
                    // store context in datasource
                    datasource.setContext(context);
                    // register datasource commands
                    datasource.registerCommands(commands);
                    // register presentation
                    datasource.setPresentation(presentation);
                    // set config node
                    datasource.setConfigNode(n);
                    // store config file name
                    datasource.setConfigFilename(configFilename);
                    // register datasource on datasourcemanager
                    dm.registerDatasource(name, datasource);

                    // create dataproxy if log is specified
                    if (log!=null)
                    {
                        // make datasource hidden as it is wrapped by the proxy
                        datasource.setHidden(true);
                        
                        // create datasource with log
                        Datasource dsWithLog = new DatasourceWithValueInterface(dsNameWithLog,displayName,dm.getEndpoint(DS_REDIRECT_ENDPOINT_NAME));
                        // The wrapper, not the wrapped datasource, carries the configured hidden
                        // flag.
                        dsWithLog.setHidden(hidden);
                        
                        // create input datasource and command mappping hash
                        DSRedirectContext.InputDatasource inputDatasource = new DSRedirectContext.InputDatasource(datasource,null);
                        
                        // read log node
                        Document logDoc = GlobalRessources.getInstance().getDocumentCache().getDocumentMustExist(log);
                        // The log template must be an existing document with a <log> node.
                        Node logNode = XMLTools2.getNode(logDoc, LOG);
                        if ( logNode==null ) throw new Exception("Log template '"+log+"' must contain a <log> node");
                        
                        // create log
                        DatasourceLog dslog = new DatasourceLog(logNode);
                        
                        // create redirect context
                        DSRedirectContext dsWithLogContext = new DSRedirectContext(dsNameWithLog,inputDatasource,dslog);
                        // store context in datasource
                        dsWithLog.setContext(dsWithLogContext);
                        // create factory for redirect datasource commands
                        DSRedirectFactory redirectFac = new DSRedirectFactory();
                        // Redirect commands are built from the context alone, without a config
                        // node.
                        dsWithLog.registerCommands(redirectFac.createCommands(null,dsWithLogContext));
                        
                        // The wrapper shares the presentation, config node and file name of the
                        // wrapped datasource.
                        dsWithLog.setPresentation(presentation);
                        
                        // set config node
                        dsWithLog.setConfigNode(n);
                        dsWithLog.setConfigFilename(configFilename);
                        
                        // register predefined log datasource on datasourcemanager
                        dm.registerDatasource(dsNameWithLog, dsWithLog);
                    }
                    
                    // add loading time
                    GlobalRessources.getInstance().addLoadTime("datasources",
                            "endpointtype " + endpointType.getName(),
                            "datasource " + datasource.getName(),
                            timer.elapsedInSeconds());      

                    // The index only advances after both datasources are registered.
                    i++;
                }
            } catch (final Exception e)
            {
                // Logged here and rethrown, so nested failures (such as from endpoint templates)
                // are logged at this level before being wrapped again by the caller.
                new JdafLogger(DatasourceLoader.class).error(e);
                // After a log is resolved, the name already carries the suffix, so the message may
                // show the suffixed name.
                Exception e2 = new Exception("Error in datasource definition '"+ name + "'. " + e, e);
                // The cause's stack trace is copied so the trace points at the original failure
                // site.
                e2.setStackTrace(e.getStackTrace());
                
                throw e2;
            }
        } // of read datasources
    } // of loadDatasources
} // of class
