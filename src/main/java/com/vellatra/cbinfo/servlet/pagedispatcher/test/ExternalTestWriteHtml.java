/*
 * Test processor that writes an HTML fragment chosen by the action URL parameter, so calls with
 * header, content and footer together form one page.
 */
package com.vellatra.cbinfo.servlet.pagedispatcher.test;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.pagedispatcher.ExternalProcessorInterface;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExternalTestWriteHtml implements ExternalProcessorInterface
{
	public void process(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response, GlobalRessources globalRessources, SessionFacade jdafSession, URLParam inputParameters) throws Exception
	{
			String action = inputParameters.getString("action");
			String html = "";
			// Action is matched case-insensitively; the null check in each branch sends a missing
			// parameter to the error page instead of throwing.
			if(action!=null && action.toLowerCase().equals("header"))
			{
				html = "<html><head><title>ExternalTest</title></head><body>";
			}
			else if(action!=null && action.toLowerCase().equals("content"))
			{
				html = "Hello World";
			}
			else if(action!=null && action.toLowerCase().equals("footer"))
			{
				html = "</body></html>";
			}
			else
			{
				// Missing or unknown actions get a complete page with the usage text instead of a
				// fragment.
				html = "<html><head><title>ExternalTest</title></head><body>ERROR: action URL param missing. Usage action=header|action=content|action=footer</body></html>";
			}
			response.getWriter().write(html);
		}
}
