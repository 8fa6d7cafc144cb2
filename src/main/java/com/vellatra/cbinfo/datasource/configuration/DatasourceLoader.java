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
import com.vellatra.cbinfo.security.PermissionUtil;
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
 * The DatasourceLoader is responsible for loading endpoint types, endpoints and
 * datasources.
 */

public class DatasourceLoader {
    private static final JdafLogger logger = new JdafLogger( DatasourceLoader.class );
    private static final String
    // ----- Global XML Element Attributes -----
    PERMISSIONLEVEL = "permissionlevel"
    // ----- Datasource XML Element Attributes -----
    ,
            LOG = "log"
            ,
            PRESENTATION = "presentation"
            ,
            DATASOURCE = "datasource"
            // ----- Endpoint XML Elements -----
            ,
            ENDPOINT = "endpoint"
            // ----- Datasource XML Element Attributes -----
            ,
            HIDDEN = "hidden"
            // ----- Generic XML Element Attributes -----
            ,
            NAME = "name"
            ,
            DISPLAYNAME = "displayname"
            // ----- Endpoint XML Element Attributes -----
            ,
            ENDPOINTTYPE = "endpointtype"
            ;
    public static final String REDIRECT = "redirect";
    private static final String XML_FILE_LOAD = "xml file load";
    private static final String DATASOURCES = "datasources";
    public static final String _ORIGINAL_WITHOUT_LOG = "_original_without_log";
    public static final String _WITH_LOG = "_with_log_";
    public static final String DS_REDIRECT_ENDPOINT_TYPE_NAME = "datasource-redirect-endpoint-type";
    public static final String DS_REDIRECT_ENDPOINT_NAME = "datasource-redirect-endpoint";
    private static final String DATASOURCE_ERROR = "datasource_error";

    /**
     * Loads the file and adds it to a DatasourceManager.
     */

    public synchronized void load ( DatasourceManager dm, DocumentCache docCache, String configFile ) throws Exception {
        // Passes no module manager and no parameters, so only the global file is loaded and the
        // module loop below is skipped.
        load( dm, null, docCache, null, configFile );
    }

    /**
     * Loads the XML datasource definitions and adds it to a DatasourceManager.
     * 
     * @param dsNode The <datasources> node
     * @param configFilename Name (including module path) of the current configuration file including the datasources.
     */

    public void load ( DatasourceManager dm, Node dsNode, String configFilename ) throws Exception {
        // The order matters. Endpoints look up their endpoint type by name, and datasources look
        // up their endpoint by name. Each step therefore needs the step before it to have
        // registered its names first.
        loadEndpointTypes( dm, dsNode );
        loadEndpoints( dm, dsNode, configFilename );
        loadDatasources( dm, dsNode, configFilename );
    }

    /**
     * Loads the XML datasource definitions and adds it to a DatasourceManager.
     * 
     * @param datasourceDef All the datasource definitions including the <datasources> tag
     * @param configFile Name (including module path) of the current configuration file including the datasources.
     */

    public void load ( DatasourceManager dm, StringBuilder datasourceDef, String configFile ) throws Exception {
        Document dsNode = XMLTools2.createDomDocument( datasourceDef.toString() );
        // The first child of the parsed document is used as the <datasources> node.
        load( dm, dsNode.getFirstChild(), configFile );
    }

    /**
     * Loads the file, the module files and adds it to a DatasourceManager.
     * 
     * @param dm
     * @param mm
     * @param docCache
     * @param param
     * @param configFile
     * @throws Exception
     */

    public synchronized void load ( DatasourceManager dm, ModuleManager mm, DocumentCache docCache, CBInfoParam param,
            String configFile ) throws Exception {
        // Any failure below is rethrown with a common prefix. Per-module failures are the
        // exception: they are caught inside the loop and do not abort the load.
        try {
            // Generic
            boolean dsFileExists = new File( configFile ).exists();

            // Redirector
            registerRedirectorEndpointType( dm );
            // The redirector type must be registered before the redirector endpoint, because the
            // endpoint is built from that type. Both are registered even when the global file is
            // missing, so datasources without an endpoint attribute can always resolve.
            registerRedirectorEndpoint( dm );

            // Global datasources
            if ( dsFileExists ) {
                GlobalRessources.Timer timer = new GlobalRessources.Timer();
                logger.ifverbose( "Loading global datasources from '" + configFile + "'" );
                Document config = docCache.getDocument( configFile );

                GlobalRessources.getInstance().addLoadTime( DATASOURCES, XML_FILE_LOAD, configFile, timer.elapsedInSeconds() );
                Node dsNode = XMLTools2.getNode( config, DATASOURCES );
                load( dm, dsNode, configFile );
                // The manager's version follows the version the document cache reports for the
                // global file.
                dm.setVersion( docCache.getDocumentVersion( configFile ) );
            } else {
                logger.warn( "Can't load global datasources from '" + configFile + "'" );
            }

            // Module datasources
            if ( mm != null ) {
                Vector modules = mm.getModules();
                // A null module list is treated like an empty one.
                for ( int i = 0; modules != null && i < modules.size(); i++ ) {
                    Module m = null;
                    try {
                        m = (Module) modules.get( i );
                        // Modules already marked with the datasource error status are skipped. The
                        // status is set in the catch below, so a failed module is not loaded
                        // again.
                        if ( !m.getStatus().equalsIgnoreCase( DATASOURCE_ERROR ) ) {
                            String moduleDir = m.getRootDir();
                            moduleDir = FileNames.getAbsModuleFilename( param, moduleDir );
                            String moduleDatasources = moduleDir + File.separator + DATASOURCES + File.separator
                                    + "datasources.xml";
                            if ( new File( moduleDatasources ).exists() ) {
                                GlobalRessources.Timer timer = new GlobalRessources.Timer();
                                logger.ifverbose( "Loading datasources from '" + moduleDatasources + "'" );
                                if ( dsFileExists ) {
                                    // The module file is registered as a dependency of the global
                                    // file only when the global file exists.
                                    docCache.addDependencyTo( configFile, moduleDatasources );
                                }
                                Document dsDoc = docCache.getDocument( moduleDatasources );
                                GlobalRessources.getInstance().addLoadTime( DATASOURCES, XML_FILE_LOAD, moduleDatasources,
                                        timer.elapsedInSeconds() );
                                Node dsNode = XMLTools2.getNode( dsDoc, DATASOURCES );
                                load( dm, dsNode, moduleDatasources );
                            }

                        }

                    } catch ( Exception e ) {
                        // A failing module is logged and its status and error are stored on it,
                        // then the loop moves on to the next module. Datasources that module
                        // registered before the failure stay in the manager.
                        logger.warn( "Error loading module '" + m.getModuleName() + "'. " + e );
                        m.setStatus( DATASOURCE_ERROR );
                        m.setLoadError( e );
                        logger.error( e );
                    }

                }
            }
        } catch ( Exception e ) {
            throw new Exception( "Error loading datasource definitions. " + e, e );
        }
    }

    /**
     * Loads all endpoint types.
     * 
     * <endpointtype name="..."> <factoryclass> ... </factoryclass> <datasources> ... </datasources> </endpointtype>
     * 
     * @param dsNode
     * @throws Exception
     */

    private void loadEndpointTypes ( DatasourceManager dm, Node dsNode ) throws Exception {
        // i only advances after a successful registration. Every failure throws, so the loop
        // always ends.
        NodeList nl = XMLTools2.getNodeList( dsNode, ENDPOINTTYPE );
        int i = 0;
        while ( nl != null && i < nl.getLength() ) {
            Node n = nl.item( i );
            String name = XMLTools2.getAttribute( n, NAME );

            // Check name and factoryclass exists
            if ( name == null || name.equals( "" ) ) {
                // The number in the message is the zero-based position of the element.
                throw new Exception( "Name missing in endpointtype #" + i );
            }

            String factoryClassName = null;

            try {
                factoryClassName = XMLTools2.getNodeValue( n, "factoryclass" );
                if ( factoryClassName == null ) {
                    throw new Exception( "<factoryclass> element missing in endpointtype '" + name + "'" );
                }
                // Optional datasources
                String datasources = XMLTools2.getNodeValue( n, "datasources" );

                // The datasources value is optional and may be null. When set, it names a template
                // file that loadEndpoints expands for every endpoint of this type.
                EndpointType endpointType = new EndpointType( factoryClassName, name, datasources );
                // Add to datasource manager
                dm.registerEndpointType( name, endpointType );

                i++;

            } catch ( ClassNotFoundException e ) {
                // A ClassNotFoundException gets a message that names the factory class. All other
                // errors get the generic message.
                throw new Exception( "Error in endpointtype definition '" + name + "'. Can't load factoryclass '"
                        + factoryClassName + "'. " + e, e );
            } catch ( Exception e ) {
                throw new Exception( "Error in endpointtype definition '" + name + "'. " + e, e );
            }
        }
    }

    /**
     * Each time a datasource is defined an endpoint is needed. If not defined a redirector endpoint is used. That is
     * also the case if a log template is used. In this case a redirector endpoint is also created correspondent to the
     * endpoint name but with a "_with_log_" suffix.
     * 
     * @param dm
     * @throws Exception
     */

    private void registerRedirectorEndpointType ( DatasourceManager dm ) throws Exception {
        // The type's own name is "redirect", but it is registered under
        // DS_REDIRECT_ENDPOINT_TYPE_NAME. Lookups must use the registered name.
        EndpointType dsRedirectEndpointType = new EndpointType( DSRedirectFactory.class.getName(), REDIRECT );
        // Add to datasource manager
        dm.registerEndpointType( DS_REDIRECT_ENDPOINT_TYPE_NAME, dsRedirectEndpointType );
    }

    /**
     * Loads all endpoints.
     * 
     * <endpoint name="..." endpointtype="..." permissionlevel="..." displayname="..." srs="..." log="..."> ...
     * </endpoint>
     * 
     * @param dsNode
     * @param configFilename
     * @throws Exception
     */

    private void loadEndpoints ( DatasourceManager dm, Node dsNode, String configFilename ) throws Exception {
        NodeList nl = XMLTools2.getNodeList( dsNode, ENDPOINT );
        int i = 0;
        while ( nl != null && i < nl.getLength() ) {
            GlobalRessources.Timer timer = new GlobalRessources.Timer();
            Node n = nl.item( i );
            String name = XMLTools2.getAttribute( n, NAME );
            // Check name exists
            if ( name == null || name.equals( "" ) ) {
                throw new Exception( "Name missing in endpoint #" + i );
            }

            String endpointTypeName = XMLTools2.getAttribute( n, ENDPOINTTYPE );

            // Check endpoint type exists
            if ( endpointTypeName == null || endpointTypeName.equals( "" ) ) {
                throw new Exception( "Endpointtype missing in endpoint '" + name + "'" );
            }

            InputStream is = null;
            try {
                String log = XMLTools2.getAttribute( n, LOG );

                // The type must already be registered: by this file, by a file loaded earlier, or
                // as the redirector type.
                EndpointType endpointType = dm.getEndpointType( endpointTypeName );

                // Check if endpoint type exists
                if ( endpointType == null ) {
                    throw new Exception( "Endpointtype '" + endpointTypeName + "' not defined" );
                }

                // Create endpoint
                Endpoint endpoint = endpointType.getFactory().createEndpoint( n );

                // Add to datasource manager
                dm.registerEndpoint( name, endpoint, endpointTypeName );

                // Add XML element to endpoint
                dm.setEndpointConfigNode( name, n );
                // The endpoint is registered before its properties are set, because each setter is
                // keyed by the endpoint name.
                dm.setEndpointConfigFilename( name, configFilename );

                // Set log template
                if ( log != null && !log.equals( "" ) ) {
                    dm.setEndpointLog( name, log );
                }

                // Permission
                String permissionLevel = XMLTools2.getAttribute( n, PERMISSIONLEVEL );
                // Permission not set - use default
                if ( permissionLevel == null || permissionLevel.trim().equals( "" ) ) {
                    // A missing or blank permission level defaults to "public". It is validated
                    // only after this defaulting.
                    permissionLevel = "public";
                }
                PermissionUtil.validatePermissionLevel( permissionLevel );

                dm.setEndpointPermissionLevel( name, permissionLevel );

                // SRS
                String srs = XMLTools2.getAttribute( n, "srs" );
                // Only set the SRS if one is specified.
                if ( srs != null && !srs.trim().equals( "" ) ) {
                    dm.setEndpointSrs( name, srs );
                }

                // Displayname
                String displayname = XMLTools2.getAttribute( n, DISPLAYNAME );
                // If not set we do nothing.
                if ( displayname != null && !displayname.trim().equals( "" ) ) {
                    dm.setEndpointDisplayname( name, displayname );
                }

                // Load datasources to be added to this endpoint
                if ( endpointType.getDatasources() != null ) {
                    String fileName = endpointType.getDatasources();

                    // The template path is resolved to an absolute file name, and the file must
                    // exist before it is processed.
                    fileName = FileNames.getAbsFilename( null, fileName );

                    if ( !new File( fileName ).exists() ) {
                        throw new Exception( "Datasource file or datasource template file '" + fileName + "' for endpoint type '"
                                + endpointTypeName + "' does not exist." );
                    }

                    // Process the datasource file into a temporary file
                    fileName = GlobalRessources.getInstance().getDocumentCache().processAndCreateTempFile( fileName );
                    
                    // Read the processed file and replace [endpoint] with the endpoint name
                    Scanner scanner = new Scanner( new File( fileName ) );
                    String output;
                    try {
                        output = scanner.useDelimiter( "\\Z" ).hasNext() ? scanner.next() : null;
                    } finally {
                        scanner.close();
                        new File( fileName ).delete();
                    }
                    // A template that processes to empty or blank output adds no datasources.
                    if ( output != null && output.trim().length() > 0 ) {
                        // "[endpoint]" is matched in any case and replaced by the endpoint name,
                        // so each endpoint gets its own copies. For endpoint "roads", a datasource
                        // named "[endpoint]_search" becomes "roads_search".
                        output = StringUtil.replaceAllIgnoreCase( output, "[endpoint]", name, 100 );

                        // Read in the datasources as inputstream
                        is = new ByteArrayInputStream( output.getBytes( "UTF-8" ) );

                        Document dsDoc = XSLProcessor.buildDocument( is );

                        // Add new datasources
                        Node dsTemplateNode = XMLTools2.getNode( dsDoc, DATASOURCES );
                        // Template datasources are registered with a null config filename.
                        loadDatasources( dm, dsTemplateNode, null );
                        is.close();
                    }
                }

                GlobalRessources.getInstance().addLoadTime( DATASOURCES, "endpointtype " + endpointType.getName(),
                        "endpoint " + endpoint.getName(), timer.elapsedInSeconds() );
                // i advances only after the endpoint and its template datasources have loaded.
                i++;
            } catch ( Exception e ) {
                // The template stream is closed before rethrowing, because the normal close is
                // skipped when an error occurs.
                if ( is != null ) {
                    is.close();
                    is = null;
                }
                Exception e2 = new Exception( "Error in endpoint definition '" + name + "'. " + e, e );
                // The new exception keeps the original stack trace, so the trace points at the
                // real failure.
                e2.setStackTrace( e.getStackTrace() );
                throw e2;
            }
        }
    }

    /**
     * Registers the redirector endpoint, which is used by datasources that have no endpoint defined. This endpoint
     * does not need any <endpoint> definition.
     * 
     * @param dm
     * @throws Exception
     */

    private void registerRedirectorEndpoint ( DatasourceManager dm ) throws Exception {
        EndpointType dsRedirectEndpointType = dm.getEndpointType( DS_REDIRECT_ENDPOINT_TYPE_NAME );
        // The redirector endpoint is built from no XML node, so it has no <endpoint> definition.
        Endpoint endpointRedirectEndpoint = dsRedirectEndpointType.getFactory().createEndpoint( null );
        dm.registerEndpoint( DS_REDIRECT_ENDPOINT_NAME, endpointRedirectEndpoint, DS_REDIRECT_ENDPOINT_TYPE_NAME );
    }

    /**
     * Loads all datasource definitions
     * 
     * <code>
     * <datasource name="..." displayname="..." endpoint="..." presentation="..." permissionlevel="..." srs="..."
     * log="..." hidden="...">
     * <debug>...</debug>
     * ...
     * </datasource>
     * </code>
     * 
     * @param dsNode
     * @param configFilename
     * @throws Exception
     */

    private void loadDatasources ( DatasourceManager dm, Node dsNode, String configFilename ) throws Exception {
        NodeList nl = XMLTools2.getNodeList( dsNode, DATASOURCE );
        int i = 0;
        while ( nl != null && i < nl.getLength() ) {
            Node n = nl.item( i );
            String name = XMLTools2.getAttribute( n, NAME );

            // Check name exists
            if ( name == null || name.equals( "" ) ) {
                throw new Exception( "Name missing in datasource #" + i );
            }

            String displayName = XMLTools2.getAttribute( n, DISPLAYNAME );

            // Only a null display name falls back to the datasource name.
            if ( displayName == null ) {
                displayName = name;
            }

            // hidden is false unless the attribute is a true value.
            boolean hidden = StringUtil.isTrue( XMLTools2.getAttribute( n, HIDDEN ) );

            try {
                GlobalRessources.Timer timer = new GlobalRessources.Timer();
                // Check if endpoint needs to be reassigned
                String endpointName = XMLTools2.getAttribute( n, ENDPOINT );

                // Assign the redirect endpoint if not set.
                if ( endpointName == null || endpointName.equals( "" ) ) {
                    // Datasources without an endpoint use the shared redirector endpoint.
                    endpointName = DS_REDIRECT_ENDPOINT_NAME;
                }

                // Find the endpoint type name
                String endpointTypeName = dm.getEndpointTypeName( endpointName );

                // Find the endpoint
                Endpoint endpoint = dm.getEndpoint( endpointName );

                if ( endpoint == null ) {
                    throw new Exception( "Endpoint '" + endpointName + "' not defined or is empty" );
                }

                // Find the endpoint type
                EndpointType endpointType = dm.getEndpointType( endpointTypeName );

                // Use log template
                String logTemplate = XMLTools2.getAttribute( n, LOG );
                if ( logTemplate == null || logTemplate.equals( "" ) ) {
                    // A datasource without its own log attribute inherits the endpoint's log
                    // template.
                    logTemplate = dm.getEndpointLog( endpointName );
                }

                // A log value of "true" means the global log template
                if ( StringUtil.isTrue( logTemplate ) ) {
                    // After this point, any non-null logTemplate is treated as a template document
                    // name.
                    logTemplate = GlobalRessources.getInstance().getCBInfoParam()
                            .getLocalStringValue( "cbinfo.dslog.template" );
                }

                // Permission
                String permissionLevel = XMLTools2.getAttribute( n, PERMISSIONLEVEL );
                // Permission not set - use the permission of the endpoint
                if ( permissionLevel == null || permissionLevel.trim().equals( "" ) ) {
                    // Without its own permission level, the datasource inherits the endpoint's
                    // level.
                    permissionLevel = dm.getEndpointPermissionLevel( endpointName );
                }
                PermissionUtil.validatePermissionLevel( permissionLevel );

                // Presentation
                String presentation = XMLTools2.getAttribute( n, PRESENTATION );
                // An empty presentation means no presentation
                if ( presentation != null && presentation.trim().equals( "" ) ) {
                    // A blank presentation becomes null. A missing one stays null.
                    presentation = null;
                }

                // The datasource SRS. Use the endpoint SRS as default if not set.
                String srs = XMLTools2.getAttribute( n, "srs" );
                // Use the default SRS if none is specified.
                if ( srs == null || srs.trim().equals( "" ) ) {
                    // Without its own SRS, the datasource inherits the endpoint's SRS, which may
                    // itself be unset.
                    srs = dm.getEndpointSrs( endpointName );
                }
                
                // The debug node.
                boolean debug = StringUtil.isTrue(XMLTools2.getNodeValue( n, "debug" ));

                // Create context
                XmlFactory fac = endpointType.getFactory();
                // The context is created first because the factory needs it to build the commands.
                Object context = fac.createContext( n, endpoint );

                // Create commands
                Command[] commands = endpointType.getFactory().createCommands( n, context );

                // Check that commands exist
                Datasource datasource = null;
                // A datasource must define at least one command, otherwise loading fails with "No
                // commands defined".
                if ( commands != null && commands.length != 0 ) {
                    // With logging the original datasource gets a suffix and the logging datasource takes its name
                    String dsNameWithLog = null;

                    if ( logTemplate != null ) {
                        dsNameWithLog = name;
                        // With logging, the names are swapped. Datasource "parcels" registers its
                        // real commands as "parcels_original_without_log". The logging datasource
                        // created below takes the name "parcels".
                        name += _ORIGINAL_WITHOUT_LOG;
                    }

                    // Create datasource (does not add it yet)
                    datasource = new DatasourceWithValueInterface( name, displayName, endpoint );

                    // Makes sure the context just created has a pointer to the datasource
                    if ( context instanceof StandardDatasourceContext ) {
                        ( (StandardDatasourceContext) context ).setDatasource( datasource );
                    }

                    // Hidden
                    datasource.setHidden( hidden );

                    // Set context of datasource
                    datasource.setContext( context );

                    // Register commands to datasource
                    datasource.registerCommands( commands );

                    // Presentation
                    datasource.setPresentation( presentation );

                    // Generic node
                    datasource.setConfigNode( n );
                    datasource.setConfigFilename( configFilename );

                    // Permissionlevel
                    datasource.setPermissionLevel( permissionLevel );

                    // Srs
                    datasource.setSrs( srs );
                    
                    datasource.setDebug( debug );

                    // Add to datasource manager
                    dm.registerDatasource( name, datasource );

                    // If the datasource uses a log template then hide the original datasource and create another
                    // Datasource under the original name, with a redirect endpoint named after the original
                    // endpoint with '_WITH_LOG' appended, which logs and redirects to the original datasource.
                    if ( logTemplate != null ) {
                        // The datasource shall be executed as a "_with_log_" datasource from now on.
                        datasource.setHidden( true );

                        // Create Datasource with a correspondent endpoint with the logging capabilities
                        Datasource dsWithLog = null;

                        Endpoint ep = datasource.getEndpoint();
                        String epName = ep.getName();
                        // All logging datasources on endpoint "db" share one redirect endpoint
                        // named "db_with_log_".
                        String newEndpointName = epName + _WITH_LOG;

                        Endpoint endpointRedirectEndpoint = null;
                        // Try to retrieve the endpoint if it's already there.
                        try {
                            // A lookup that throws and a lookup that returns null are both treated
                            // as "not yet created".
                            endpointRedirectEndpoint = dm.getEndpoint( newEndpointName );
                        } catch ( Exception e ) {
                            // The endpoint is not there yet; it is created below.
                        }

                        // Create a redirect endpoint and store it in dm if it did not exist previously.
                        if ( endpointRedirectEndpoint == null ) {
                            EndpointType dsRedirectEndpointType = dm.getEndpointType( DS_REDIRECT_ENDPOINT_TYPE_NAME );
                            // The new endpoint is renamed before it is registered, so its own name
                            // matches its registered name.
                            endpointRedirectEndpoint = dsRedirectEndpointType.getFactory().createEndpoint( null );

                            ( (StandardEndpointContext) endpointRedirectEndpoint ).setName( newEndpointName );
                            dm.registerEndpoint( newEndpointName, endpointRedirectEndpoint, DS_REDIRECT_ENDPOINT_TYPE_NAME );

                            // Copy the properties of the original endpoint
                            dm.setEndpointPermissionLevel( newEndpointName, dm.getEndpointPermissionLevel( epName ) );
                            dm.setEndpointSrs( newEndpointName, dm.getEndpointSrs( epName ) );
                            dm.setEndpointDisplayname( newEndpointName, dm.getEndpointDisplayname( epName ) );
                        }

                        // Now create a Datasource - the "with log" Datasource
                        dsWithLog = new DatasourceWithValueInterface( dsNameWithLog, displayName, endpointRedirectEndpoint );

                        // Set the base endpoint
                        dsWithLog.setBaseEndpoint( endpoint );

                        // Copy properties from the original datasource
                        dsWithLog.setPermissionLevel( permissionLevel );
                        // The logging datasource uses the declared hidden flag, unlike the
                        // original, which is always hidden.
                        dsWithLog.setHidden( hidden );
                        dsWithLog.setSrs( srs );
                        dsWithLog.setDebug( debug );
                        
                        // Then create a DSRedirectContext to make the link between datasource and ds with log.
                        DSRedirectContext.InputDatasource inputDatasource = new DSRedirectContext.InputDatasource(
                                datasource, null );
                        // Find the log template node
                        Node logNode = XMLTools2.getNode(
                                GlobalRessources.getInstance().getDocumentCache().getDocumentMustExist( logTemplate ), "log" );
                        if ( logNode == null ) {
                            throw new Exception( "Log template '" + logTemplate + "' must contain a <log> node" );
                        }
                        DatasourceLog log = new DatasourceLog( logNode );
                        DSRedirectContext dsWithLogContext = new DSRedirectContext( dsNameWithLog, inputDatasource, log );
                        // Then add context to the Datasource.
                        dsWithLog.setContext( dsWithLogContext );

                        // Now register the redirect commands
                        DSRedirectFactory redirectFac = new DSRedirectFactory();
                        // The redirect commands are built from the redirect context alone, with no
                        // XML node.
                        dsWithLog.registerCommands( redirectFac.createCommands( null, dsWithLogContext ) );

                        // Set the datasource presentation
                        dsWithLog.setPresentation( presentation );

                        // Add the config node
                        dsWithLog.setConfigNode( n );
                        dsWithLog.setConfigFilename( configFilename );

                        // Add to datasource manager
                        dm.registerDatasource( dsNameWithLog, dsWithLog );
                    }
                    GlobalRessources.getInstance().addLoadTime( DATASOURCES, "endpointtype " + endpointType.getName(),
                            "datasource " + datasource.getName(), timer.elapsedInSeconds() );
                    // i advances only after the datasource, and its logging twin if any, are
                    // registered.
                    i++;
                } else {
                    throw new Exception( "No commands defined" );
                }
            } catch ( Exception e ) {
                JdafLogger logger = new JdafLogger( DatasourceLoader.class );
                logger.error( e );
                // The error is logged here and then rethrown with the datasource name and the
                // original stack trace.
                Exception e2 = new Exception( "Error in datasource definition '" + name + "'. " + e, e );
                e2.setStackTrace( e.getStackTrace() );
                throw e2;
            }
        }
    }
}
