package com.vellatra.cbinfo.datasource.impl.kmsgfi.command;

import com.vellatra.cbinfo.datasource.impl.kmsgfi.KMSGFIConnection;
import com.vellatra.cbinfo.datasource.impl.kmsgfi.KMSGFIContext;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.util.Document2RowListParser;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.io.InputStream;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The command "read-native" sends a GetFeatureInfo request whose parameters are the context's
 * defaults overridden by the non-null columns of the input row (width, height, bbox, x, y, ...),
 * and parses the XML answer into a RowList with the context's output mapping.
 */
public class KMSGFIReadNativeCommand implements Command {

	private String name = null;

	public KMSGFIReadNativeCommand() {
		this("read-native");
	}

	protected KMSGFIReadNativeCommand(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return "GetFeatureInfo from Kortforsyningen";
	}

	public void remove() throws Exception {
	}

	/**
	 * Sends the request and returns the rows of the answer, or null when the answer holds none. A
	 * null context uses the default output mapping (FIELDS/FIELD/@name/@value).
	 */
	public Object execute(KMSGFIConnection connection, KMSGFIContext context, Object input) throws Exception {
		Row values = context == null ? KMSGFIContext.getInputRowMetadata().createRow() : context.getDefaultValues().copy().toRow();
		if (input != null) {
			values.copyValuesByColumnNamesIfNotNull((Row) input);
		}

		URLConnection conn = connection.getURLConnection(values);
		InputStream is = conn.getInputStream();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The response comes from a remote server: do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = factory.newDocumentBuilder().parse(is);

			Document2RowListParser parser = context == null
					? new Document2RowListParser("FIELDS", "FIELD", "@name", "@value")
					: new Document2RowListParser(context.getRowXpath(), context.getColumnXpath(),
							context.getColumnNameXpath(), context.getColumnValueXpath());
			RowList rl = parser.parseDocumentToRowList(doc);
			return rl;
		} finally {
			is.close();
		}
	}
}
