/*
 * Contract for a step that turns a PCollection and parameter Row into a PCollection, and can
 * report and supply parameters.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher;

import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;

import javax.servlet.http.HttpServlet;

public interface PostProcessPage {
	
	public PCollection postProcess(HttpServlet inServlet, PCollection pColl, Row par) throws Exception;
	public boolean modifiesParameters();
	public Row getParameters() throws Exception;
}
