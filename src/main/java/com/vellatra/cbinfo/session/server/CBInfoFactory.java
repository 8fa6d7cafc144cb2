/*
 * Sets process-wide startup state and builds the request-handling objects that the JDAFFactory
 * base class asks for. initialize installs a GUID id generator only when none is set yet, and
 * switches expression parsing to safe mode with escaping. createRequestManager takes the manager
 * built by the base class and adds this application's handlers to it through registerHandlers,
 * each under a request name and paired with a factory. createRequestTransformation and
 * createCommandParser each return a new object of this application's own type on every call.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.request.pub.CBInfoSessionFactory;
import com.vellatra.cbinfo.request.pub.CacheHandlerFactory;
import com.vellatra.cbinfo.request.pub.DatasourceFactory;
import com.vellatra.cbinfo.request.pub.DownloadFactory;
import com.vellatra.cbinfo.request.pub.MapFactory;
import com.vellatra.cbinfo.request.pub.PresentationFactory;
import com.vellatra.cbinfo.request.pub.ProcessRunnerFactory;
import com.vellatra.cbinfo.request.pub.ProfileFactory;
import com.vellatra.cbinfo.request.pub.WorkspaceFactory;
import com.vellatra.cbinfo.request.server.AggregatorHandler;
import com.vellatra.cbinfo.request.server.CacheHandler;
import com.vellatra.cbinfo.request.server.DatasourceHandler;
import com.vellatra.cbinfo.request.server.DownloadHandler;
import com.vellatra.cbinfo.request.server.DummyHandler;
import com.vellatra.cbinfo.request.server.ExportHandler;
import com.vellatra.cbinfo.request.server.ExpressionEvaluatorHandler;
import com.vellatra.cbinfo.request.server.FileHandler;
import com.vellatra.cbinfo.request.server.GeocodeHandler;
import com.vellatra.cbinfo.request.server.LanguageHandler;
import com.vellatra.cbinfo.request.server.LegendHandler;
import com.vellatra.cbinfo.request.server.MapHandler;
import com.vellatra.cbinfo.request.server.NearestFinderHandler;
import com.vellatra.cbinfo.request.server.OfficeFormatterHandler;
import com.vellatra.cbinfo.request.server.PDFFormatterHandler;
import com.vellatra.cbinfo.request.server.PresentationHandler;
import com.vellatra.cbinfo.request.server.PrintFormatterHandler;
import com.vellatra.cbinfo.request.server.ProcessRunnerHandler;
import com.vellatra.cbinfo.request.server.ProfileHandler;
import com.vellatra.cbinfo.request.server.RouteHandler;
import com.vellatra.cbinfo.request.server.SFSHandler;
import com.vellatra.cbinfo.request.server.SessionHandler;
import com.vellatra.cbinfo.request.server.SpatialAnalyzeHandler;
import com.vellatra.cbinfo.request.server.SpatialQuery2Handler;
import com.vellatra.cbinfo.request.server.SystemHandler;
import com.vellatra.cbinfo.request.server.TransformationHandler;
import com.vellatra.cbinfo.request.server.WebserviceHandler;
import com.vellatra.cbinfo.request.server.WorkspaceHandler;
import com.vellatra.cbinfo.request.server.dk.SkolegisHandler;
import com.vellatra.cbinfo.request.server.userdata.UserdataHandler;
import com.vellatra.jdaf.expression.Lexer;
import com.vellatra.jdaf.expression.PostfixExpression;
import com.vellatra.jdaf.pcollection.IdFactory;
import com.vellatra.jdaf.request.pub.DefaultFactory;
import com.vellatra.jdaf.request.server.RequestManager;
import com.vellatra.jdaf.request.server.RequestTransformationInterface;
import com.vellatra.jdaf.session.server.CommandParser;
import com.vellatra.jdaf.session.server.JDAFFactory;

/**
 * Supplies this application's set of request handlers and the request transformation to the base
 * factory.
 */
public class CBInfoFactory extends JDAFFactory
{
    @Override
    public void initialize()
    {
        // IdFactory is reached through getInstance, so the generator check and the setting below
        // act on the single shared instance rather than on anything owned by this factory.
        IdFactory idFactory = IdFactory.getInstance();
        // Only installs a generator when none exists yet, so a generator set earlier is kept and
        // repeated initialize calls do not replace it.
        if (idFactory.getIdGenerator() == null) {
            idFactory.setIdGenerator(new PColGUIDGenerator());
        }

        // Both settings are static and process-wide: they affect every expression parsed
        // afterwards, not only those of this factory.
        PostfixExpression.setSafeMode(true);
        Lexer.setDefaultUseEscaping(true);
    }

    /**
     * Any exception here comes from the base manager's creation, because registerHandlers declares
     * no checked exceptions.
     */
    @Override
    public RequestManager createRequestManager() throws Exception
    {
        // The base manager is built first and handlers are added to that same instance. Each call
        // creates fresh handler objects, so managers never share handler instances.
        RequestManager reqMan = super.createRequestManager();

        // This runs after super returns, so the manager is fully built before this application's
        // names are added to it.
        registerHandlers(reqMan);

        return reqMan;
    }

    /**
     * The returned object has no specification yet, so setSpecification must be called before
     * transform, or transform fails on its null type.
     */
    @Override
    public RequestTransformationInterface createRequestTransformation() throws Exception
    {
        // A fresh object is needed per call because CBInfoRequestTransformation keeps its type and
        // transformation string in instance fields set by setSpecification, so a shared instance
        // would let one specification overwrite another.
        return new CBInfoRequestTransformation();
    }

    @Override
    public CommandParser createCommandParser() throws Exception
    {
        // Nothing is configured on the parser here, so any setup it needs happens in its own
        // constructor or later.
        return new CBInfoCommandParser();
    }

    /**
     * Adding a request type takes two steps in this method: create the handler and then call
     * register with its name and factory. A handler that is created but never registered is
     * unreachable by clients.
     */
    private void registerHandlers(RequestManager reqMan)
    {
        // The order in which these handlers are created does not match the order in which they are
        // registered. Only the register calls below decide which name reaches which handler.
        ProfileHandler profileH = new ProfileHandler();
        SessionHandler sessionH = new SessionHandler();
        CacheHandler cacheH = new CacheHandler();
        MapHandler mapH = new MapHandler();
        SpatialQuery2Handler spatial2H = new SpatialQuery2Handler();
        ProcessRunnerHandler processH = new ProcessRunnerHandler();
        PrintFormatterHandler printH = new PrintFormatterHandler();
        WebserviceHandler webserviceH = new WebserviceHandler();
        DatasourceHandler datasourceH = new DatasourceHandler();
        PresentationHandler presentationH = new PresentationHandler();
        DownloadHandler downloadH = new DownloadHandler();
        WorkspaceHandler workspaceH = new WorkspaceHandler();
        OfficeFormatterHandler officeFormatH = new OfficeFormatterHandler();
        ExportHandler exportH = new ExportHandler();
        SpatialAnalyzeHandler spatialAnalyzeH= new SpatialAnalyzeHandler();
        ExpressionEvaluatorHandler exprEvaH = new ExpressionEvaluatorHandler();
        LanguageHandler langH = new LanguageHandler();
        PDFFormatterHandler pdfH = new PDFFormatterHandler();
        RouteHandler routeH = new RouteHandler();
        NearestFinderHandler nearestH = new NearestFinderHandler();
        GeocodeHandler geocodeH = new GeocodeHandler();
        TransformationHandler transH = new TransformationHandler();
        LegendHandler legendH = new LegendHandler();
        AggregatorHandler aggH = new AggregatorHandler();
        SystemHandler systemH = new SystemHandler();
        SFSHandler sfsH = new SFSHandler();
        FileHandler fileH = new FileHandler();
        UserdataHandler userdataH = new UserdataHandler();
        SkolegisHandler skolegisH = new SkolegisHandler();
        // The first argument is the request name clients use to reach the handler. Handlers
        // without their own factory get a DefaultFactory carrying the same name; the others use a
        // dedicated factory class. Registering a name twice depends on how RequestManager treats
        // duplicates, so keep names unique.
        reqMan.register("aggregator",aggH, new DefaultFactory("aggregator"));
        reqMan.register("officeformatter",officeFormatH, new DefaultFactory("officeformatter"));
        reqMan.register("profile", profileH, new ProfileFactory());
        // The session request uses CBInfoSessionFactory, this application's own session factory,
        // rather than a DefaultFactory.
        reqMan.register("session", sessionH, new CBInfoSessionFactory());
        // Clients must use the registered string, not the handler's class name. For example,
        // CacheHandler is reached as "documentcache", RouteHandler as "routefinder" and
        // TransformationHandler as "transformer".
        reqMan.register("documentcache", cacheH, new CacheHandlerFactory());
        reqMan.register("map",mapH, new MapFactory());
        // The digit is part of the request name, so "spatialquery" without the 2 is not registered
        // here.
        reqMan.register("spatialquery2",spatial2H, new DefaultFactory("spatialquery2"));
        reqMan.register("process",processH, new ProcessRunnerFactory());
        reqMan.register("printformatter", printH, new DefaultFactory("printformatter"));
        reqMan.register("webservice",webserviceH, new DefaultFactory("webservice"));
        reqMan.register("datasource", datasourceH, new DatasourceFactory());
        reqMan.register("presentation", presentationH, new PresentationFactory());
        reqMan.register("download", downloadH, new DownloadFactory());
        reqMan.register("workspace", workspaceH, new WorkspaceFactory());
        reqMan.register("export",exportH, new DefaultFactory("export"));
        reqMan.register("spatialanalyze",spatialAnalyzeH, new DefaultFactory("spatialanalyze"));
        // ExpressionEvaluatorHandler is reached as "expression", which is also the name its
        // DefaultFactory carries.
        reqMan.register("expression",exprEvaH, new DefaultFactory("expression"));
        reqMan.register("language",langH, new DefaultFactory("language"));
        reqMan.register("pdfformatter",pdfH, new DefaultFactory("pdfformatter"));
        reqMan.register("nearestfinder",nearestH, new DefaultFactory("nearestfinder"));
        reqMan.register("routefinder",routeH, new DefaultFactory("routefinder"));
        reqMan.register("geocode",geocodeH, new DefaultFactory("geocode"));
        // The key "transformer" and its factory name match each other. The handler class behind it
        // is TransformationHandler.
        reqMan.register("transformer",transH, new DefaultFactory("transformer"));
        reqMan.register("legend",legendH, new DefaultFactory("legend"));
        reqMan.register("system",systemH, new DefaultFactory("system"));
        reqMan.register("sfs",sfsH, new DefaultFactory("sfs"));
        reqMan.register("file",fileH, new DefaultFactory("file"));
        // UserdataHandler comes from its own subpackage, but it is registered exactly like the
        // handlers from the main package.
        reqMan.register("userdata",userdataH, new DefaultFactory("userdata"));
        // SkolegisHandler comes from the dk subpackage and uses a DefaultFactory whose name
        // matches its key, just like the entries above.
        reqMan.register("skolegis",skolegisH, new DefaultFactory("skolegis"));

        // Unlike the entries above, the factory name here differs from the registration key
        // "spatialdata"; keep the two strings independent when editing.
        DummyHandler dh = new DummyHandler();
        // This is the only handler created after the registration block rather than with the
        // others at the top. It is also the last name registered.
        reqMan.register("spatialdata",dh,  new DefaultFactory("remove-all-cached-mappings"));

    }
}
