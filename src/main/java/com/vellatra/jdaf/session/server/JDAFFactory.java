package com.vellatra.jdaf.session.server;

import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.request.server.RequestManager;
import com.vellatra.jdaf.request.server.RequestTransformationInterface;

/**
 * Creates the server side parts of a JDAF session. An application extends it to register its
 * request handlers; the class used is the one set with setFactoryClassName, else the one named
 * by the parameter jdaf.factory.
 */
public class JDAFFactory {

    private static String factoryClassName = null;
    private static JDAFFactory instance = null;

    /**
     * Sets the factory class to use. The next getInstance creates a new factory.
     */
    public static synchronized void setFactoryClassName(String className) {
        factoryClassName = className;
        instance = null;
    }

    /**
     * Returns the factory, created and initialized on first use.
     */
    public static synchronized JDAFFactory getInstance() throws Exception {
        if (instance == null) {
            String className = factoryClassName;
            if (className == null || className.equals(""))
                className = JDAFParam.getStringValue(JDAFParam.JDAFFACTORY);
            JDAFFactory factory;
            if (className == null || className.equals(""))
                factory = new JDAFFactory();
            else
                factory = (JDAFFactory) Class.forName(className).getDeclaredConstructor().newInstance();
            factory.initialize();
            instance = factory;
        }
        return instance;
    }

    /**
     * Called once when the factory has been created.
     */
    public void initialize() throws Exception {
    }

    /**
     * Creates the request manager of a new session. The base manager has no handlers.
     */
    public RequestManager createRequestManager() throws Exception {
        return new RequestManager(this);
    }

    /**
     * Creates the transformation of the data of a request. The base factory has none.
     */
    public RequestTransformationInterface createRequestTransformation() throws Exception {
        return null;
    }

    /**
     * Creates the parser of the admin console commands.
     */
    public CommandParser createCommandParser() throws Exception {
        return new CommandParser();
    }
}
