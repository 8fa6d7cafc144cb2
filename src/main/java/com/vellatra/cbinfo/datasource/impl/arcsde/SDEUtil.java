/*
 * Turns an SDE client exception into a plain Exception whose message joins the original message
 * with the SDE error code, message, description and extended code and message, keeping the
 * original stack trace.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde;

import com.esri.sde.sdk.client.SeError;
import com.esri.sde.sdk.client.SeException;

public class SDEUtil {

	public static Exception extractSDEError(SeException e) {
		SeError err = e.getSeError();
		StringBuilder sb = new StringBuilder();
		sb.append(e.getMessage()).append(". ");
		sb.append("Code: ").append(err.getSdeError());
		sb.append(" Message: ").append(err.getSdeErrMsg());
		sb.append(" Description: ").append(err.getErrDesc());
		sb.append(" Ext.code: ").append(err.getExtError());
		sb.append(" Ext.message: ").append(err.getExtErrMsg());
		Exception newExp = new Exception(sb.toString());
		newExp.setStackTrace(e.getStackTrace());
		return newExp;
	}
}
