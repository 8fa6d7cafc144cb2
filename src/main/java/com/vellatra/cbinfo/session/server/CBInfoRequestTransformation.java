/*
 * Applies a "type;transformation" specification to two collections, sending the work to an XSLT
 * stylesheet, to an expression path that only throws, or to a request handler loaded by class
 * name. setSpecification must succeed before transform, because transform switches on the stored
 * type and each handler reads the stored transformation string. For stylesheets, the first
 * collection supplies the parameters and the second is turned into XML, transformed and parsed
 * back into a collection.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.request.server.RequestTransformationInterface;
import com.vellatra.jdaf.session.server.SessionState;
import com.vellatra.jdaf.xml.XSLProcessor;
import com.vellatra.jdaf.xml.XmlBuilder;
import com.vellatra.jdaf.xml.XmlParser;

import java.util.Properties;

import javax.xml.transform.Templates;

public class CBInfoRequestTransformation implements RequestTransformationInterface {
    public enum TransformationType {stylesheet, expression, javaclass };
    private static final String UTF_8 = "UTF-8";

    String transformationString = null;
    TransformationType type = null;

    /*
     * Specification format: "<type>;<transformation>"
     */
    @Override
    public void setSpecification( String specification) throws Exception {
        try
        {
            // The first part selects the enum constant and the second is the transformation. For
            // example, "stylesheet;a.xsl" gives type stylesheet with "a.xsl", and any third part
            // is dropped. Input with no ";" makes spec[1] throw, which the catch below wraps.
            String[] spec= specification.split(";");
            type = TransformationType.valueOf(spec[0]);
            transformationString = spec[1];
        }
        catch(Exception e)
        {
            throw new Exception("Error defining CBInfoRequestTransformationSpecification from input: " + specification, e);
        }
   }


    /*
     * \brief Transform returned data using this specification
     */
    @Override
    public PCollection transform(PCollection input1, PCollection input2, SessionState ss) throws Exception {

        // If no specification was ever set, type is null and the switch throws a
        // NullPointerException.
        switch(type) {
            case stylesheet:
                return transformXslt(input1, input2);
            case expression:
                return transformExpression(input2);
            case javaclass:
                return transformJavaClass(input1, input2, ss);
            default:
                throw new Exception("Transformation method is not implemented");
        }
    }


    public PCollection transformExpression(PCollection input) throws Exception {
        throw new Exception("Transformation method is not implemented" + type.toString());
    }

    public PCollection transformJavaClass(PCollection input1, PCollection input2, SessionState ss) throws Exception {
        // "pkg.Handler:run" yields the class and method names. split drops trailing empty strings,
        // so "pkg.Handler:" has length 1 and is rejected.
        String[] javaClassParams= transformationString.split(":");
        if(javaClassParams.length != 2 || javaClassParams[0].equals("") || javaClassParams[1].equals(""))
            throw new Exception("JavaClass transformation not properly defined");
        //Instantiate class
        String className = javaClassParams[0];
        String methodName = javaClassParams[1];
        SimpleRequest req = new SimpleRequest(className,methodName);
        req.setInput(input1);
        // The class needs a public no-argument constructor and must implement
        // RequestHandlerInterface, or the cast fails. The first collection travels as the request
        // input and the second as the execute argument.
        RequestHandlerInterface instance = (RequestHandlerInterface)Class.forName(className).newInstance();
        return instance.execute(ss,req,input2);
    }

    public PCollection transformXslt(PCollection input1, PCollection input2) throws Exception {
        // Templates come from the shared document cache, keyed by the transformation string. A
        // null result means the stylesheet could not be loaded.
        Templates templates = GlobalRessources.getInstance().getDocumentCache().getTemplates(transformationString);
        if (templates == null) {
            throw new Exception("Can not read '" + transformationString + "'");
        }

        //build parameter list
        Properties param = null;
        // Only a collection that is a row becomes stylesheet parameters, with its keys
        // lower-cased.
        if (input1 != null && input1.isRow()) {
            URLParam p = new URLParam();
            p.setKeyTranslation(Param.KEYS_LOWERCASE);
            p.setFrom(input1.toRow());
            param = p.getProperties();
        }

        //build input string for XSLT
        XmlBuilder xmlBuilder = new XmlBuilder();
        xmlBuilder.setEncoding(UTF_8);
        xmlBuilder.setHeader(true, false, "");
        xmlBuilder.setSuppressNullColumns(true);
        xmlBuilder.setSuppressRowMetadata(false);
        xmlBuilder.setSuppressDatatypes(true);
        xmlBuilder.setEncodeSpecialASCII(false);
        xmlBuilder.setNullValue(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.output.nullvalue"));
        String inputXml = xmlBuilder.buildPCollection(input2);
        if (param == null) {
            param = new Properties();
        }
        // This runs after the row parameters are copied, so it overrides any "encoding" key taken
        // from the first collection.
        param.setProperty("encoding", UTF_8);

        //make the transformation
        String outputXml = XSLProcessor.transform(inputXml, templates, param);

        //build the output PCollection
        XmlParser parser = new XmlParser();
        parser.parse(outputXml);
        return parser.getPCollection();

    }


}
