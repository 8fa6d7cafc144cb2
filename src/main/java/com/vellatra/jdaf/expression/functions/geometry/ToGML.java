/*
 * Expression function "togml": writes a geometry argument as a GML string through the JTS GML2
 * writer with the "gml" namespace prefix.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.gml2.GMLWriter;

import java.io.StringWriter;

public class ToGML extends AbstractFunction {
	public String getName() {
		return "togml";
	}

	public String getReturnType() {
		return "java.lang.String";
	}

	public String evaluateString(Object parm[], ValueInterface info)
		throws ExprException {
                    
		try {
                // A null first argument is reported as an evaluation error; the argument must
                // already be a Geometry, as it is cast rather than converted.
                if (parm[0] == null)
                    throw super.evaluationException(
                    "Function ToGML: 1 argument expected");
                    Geometry g = (Geometry) parm[0];
                    GMLWriter gw = new GMLWriter();
                    gw.setPrefix("gml");
                    StringWriter sw = new StringWriter();
                    gw.write(g, sw);
                    // All output goes to the in-memory StringWriter, whose buffer holds the
                    // complete GML text once write returns.
                    return sw.getBuffer().toString();
                }
                catch (Exception e) {
                        throw super.evaluationException(
                            "Function ToString: Error converting a geometry to a GML string: "
                            + e.toString());
                }
        }
}
