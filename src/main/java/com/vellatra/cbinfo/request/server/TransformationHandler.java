/*
 * Transforms a single x/y point between EPSG coordinate systems. execute accepts only the
 * transform-point operation, matched ignoring case, and passes the input row to transformPoint.
 * That method reads the transformer settings from the global CBInfoParam and builds an
 * EPSGTransformer. It returns the converted coordinates as a one-row result named point.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.transformation.EPSGTransformer;
import com.vellatra.cbinfo.transformation.Transformer;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

/**
 * Coordinate system transformation handler 
 * 
 */
public class TransformationHandler implements RequestHandlerInterface {
	
	private static final String POINT = "point";
	private static final String Y = "y";
	private static final String X = "x";
	private static final String TOEPSG = "toepsg";
	private static final String FROMEPSG = "fromepsg";
	private static final ColumnMetadata[] cm = {new ColumnMetadata("resultcode",3),new ColumnMetadata("message",5)};

	@Override
	public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {
		String operationName = req.getOperationName();
		if(operationName.equalsIgnoreCase("transform-point")) {
			return transformPoint(sessionState,req.getInput().toRow());
		} else {			
			throw new Exception("Unknown operation: "+req.getOperationName());
		}
	}

	private PCollection transformPoint(SessionState sessionState, Row r) throws Exception {
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		String exe = param.getLocalStringValue("cbinfo.transformer.exe");
		String projLib = param.getLocalStringValue("cbinfo.mapserver.projlib");
		String toEpsg = r.column(TOEPSG).toString();
		// fromepsg is optional: when the input row lacks it, the source system falls back to the
		// cbinfo.data.srs setting. toepsg, x and y are read without any such check.
		String fromEpsg = r.columnExists(FROMEPSG)?r.column(FROMEPSG).toString():param.getLocalStringValue("cbinfo.data.srs");
		String x = r.column(X).toString();
		String y = r.column(Y).toString();
		Transformer transformer = new EPSGTransformer(fromEpsg, toEpsg, exe, projLib);
		transformer.setVerbose(param.getLocalBooleanValue("jdaf.verbose"));		
		// Coordinates arrive as text and are parsed here, so a non-numeric x or y throws
		// NumberFormatException before any transformation runs.
		double[] coord = {Double.parseDouble(x),Double.parseDouble(y)};
		// The results are read back from coord afterwards, so this code relies on transform
		// writing the converted values into the same array.
		transformer.transform(coord, 2);
		RowMetadata rm = new RowMetadata(0);
		rm.add(new ColumnMetadata(X,2));
		rm.add(new ColumnMetadata(Y,2));
		Row outputRow = rm.createRow(POINT);
		outputRow.column(X).set(coord[0]);
		outputRow.column(Y).set(coord[1]);
		return outputRow;
	}
	
	

}
