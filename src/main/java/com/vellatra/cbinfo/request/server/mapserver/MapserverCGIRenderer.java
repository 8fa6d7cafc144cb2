/*
 * Builds a MapServer CGI query string from collected parameters, runs the MapServer executable as
 * a child process with an extra environment, and keeps its output either as image bytes or as
 * parsed name=value text. The constructor and addParm fill inputParms, then render assembles the
 * command, runs it and sets outputParms, mapimage, imageType, msNativeOutput, errorText and
 * debugErrorText, which the getters read afterwards. addParm rewrites some parameter names
 * depending on the MapServer major version, and getErrorText swaps its text using the replacers
 * passed to setErrorTextReplacers.
 */
package com.vellatra.cbinfo.request.server.mapserver;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.util.ProcessRunner;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.URLParam;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapserverCGIRenderer {

	private static final JdafLogger logger = new JdafLogger(MapserverCGIRenderer.class);

	/**
	 * Output modes: outputMode starts as TEXT and render switches it to BINARY when the mode
	 * parameter asks for an image or legend.
	 */
	private static final int BINARY = 0;
	private static final int TEXT = 1;

	private String mapServerExe;
	private URLParam inputParms;

	private Properties outputParms;
	private String msNativeOutput;
	private String errorText;
	private String debugErrorText;
	private int outputMode = TEXT;
	private byte[] mapimage = null;
	private String imageType = null;

	private CBInfoParam cbInfoParam;

	private Properties errorTextReplacers = null;

	/**
	 * The map and template paths are canonicalised and stored through addParm, so they take part
	 * in the query string like any other parameter.
	 */
	public MapserverCGIRenderer(final CBInfoParam param, final String mapServerExe, final String mapFile,
			final String template) throws Exception {
		super();
		cbInfoParam = param;
		inputParms = new URLParam();
		outputParms = new Properties();
		this.mapServerExe = mapServerExe;

		if (mapFile != null) {
			addParm("map", FileNames.getCanonicalFilename(mapFile));
		}
		if (template != null) {
			addParm("template", FileNames.getCanonicalFilename(template));
		}
	}

	/**
	 * For major version 5 and up, names starting case-insensitively with map_legend_status,
	 * map_scalebar_status or map_reference_status are rewritten, e.g. ("map_legend_status", "on")
	 * becomes ("map.legend", "status on"); for version 8 and up, ("map_size", "400+300") becomes
	 * ("mapsize", "400 300") unless mapsize is already set.
	 */
	public void addParm(String parName, String parVal) throws Exception {

		if (MapServerUtils.mapserverVersionMajor() >= 5) {
			// map5 dep parms
			if (parName.toLowerCase().indexOf("map_legend_status") == 0) {
				parName = "map.legend";
				parVal = "status " + parVal;
			}
			if (parName.toLowerCase().indexOf("map_scalebar_status") == 0) {
				parName = "map.scalebar";
				parVal = "status " + parVal;
			}
			if (parName.toLowerCase().indexOf("map_reference_status") == 0) {
				parName = "map.reference";
				parVal = "status " + parVal;
			}
		}
		if (MapServerUtils.mapserverVersionMajor() >= 8 && parName.equalsIgnoreCase("map_size")) {
			// map8 takes the size as mapsize only, width and height apart by a space; a mapsize given
			// beside it wins, as it did before
			if (inputParms.exists("mapsize"))
				return;
			parName = "mapsize";
			parVal = parVal.replace('+', ' ');
		}

		inputParms.set(parName, parVal);
	}

	/**
	 * Returns true when output matching the mode came back: parsed parameters in text mode, image
	 * bytes in binary mode; otherwise errorText is set and false is returned.
	 */
	public boolean render(CBInfoParam params) throws java.io.IOException, Exception {
		long startTime = System.currentTimeMillis();
		if (GlobalRessources.getInstance().getDoFileOperations()) {
			MapServerSymbolsAndFonts.regenerateResourcesIfNeeded(); // make
																	// symbols
																	// and fonts
																	// files if
																	// needed
		}

		// make query string
		StringBuilder querystring = new StringBuilder(512);

		// map parm first, added by addParm in constructor
		querystring.append(getFirstParString("map"));

		// Parameters are appended after map, each joined with '&' only when something precedes it,
		// so a missing map parameter gives no leading '&'.
		String[] keys = inputParms.getKeys();
		for (int i = 0; keys != null && i < keys.length; i++) {
			final String key = keys[i];
			// The encoder leaves commas alone, so after encoding they are turned into '+':
			// mapext=0,0,10,10 becomes mapext=0+0+10+10.
			if (key.equalsIgnoreCase("mapext")) {
				String s = StringUtil.replaceAllIgnoreCase(getParString(key), ",", "+");
				if (querystring.length() > 0)
					querystring.append('&');
				querystring.append(s);
			} else if (!key.equalsIgnoreCase("map") && key.toLowerCase().indexOf("jdaf.") != 0 // skip
																								// internal
																								// parameters
					&& key.toLowerCase().indexOf("cbinfo.") != 0 && key.toLowerCase().indexOf("cookie.") != 0
					&& key.toLowerCase().indexOf("file.") != 0 && key.toLowerCase().indexOf("java.") != 0
					&& !key.equalsIgnoreCase("querystring")) {
				if (querystring.length() > 0)
					querystring.append('&');
				querystring.append(getParString(key));
			}
		}

		// make command string
		String cmd = mapServerExe + " QUERY_STRING=\"" + querystring + "\"";
		String mode = inputParms.getString("mode");

		println("mode is '" + mode + "'");
		// Modes ending in "map", plus legend and legendicon, produce binary output; every other
		// mode is read as text.
		if (mode.endsWith("map") || mode.equals("legend") || mode.equals("legendicon"))
			outputMode = BINARY;

		println("Rendering '" + cmd + "'");
		// create the environment
		String[] env = getEnvironment(params);
		logMapserverCallConditionally(logger, cmd, env);
		String strMaxRTime = params.getLocalStringValue("cbinfo.mapserver.maxrendertime");
		// Used when cbinfo.mapserver.maxrendertime is unset or empty; a non-numeric setting makes
		// parseInt throw.
		int intMaxRTime = 200;

		if (strMaxRTime != null && strMaxRTime.length() > 0) {
			intMaxRTime = Integer.parseInt(strMaxRTime);
		}

		// try executing mapserver
		ProcessRunner runner = new ProcessRunner();
		runner.setVerbose(params.getLocalBooleanValue("jdaf.verbose"));
		runner.setDebug(params.getLocalBooleanValue("jdaf.debug"));
		runner.useDefaultEnvironment(true); // extend system environment
		runner.checkAndSkipOutputContentType(true);
		int rc = runner.run(cmd, env, intMaxRTime);
		GlobalRessources.getInstance().updateStat("stat.rendering", (System.currentTimeMillis() - startTime) / 1000.0);

		String outText = null;
		// Text content is read even in binary mode, so a textual answer to an image request is
		// kept as outText instead of as image bytes.
		if (runner.getStdOutContentType().toLowerCase().indexOf("text") >= 0 || outputMode == TEXT) {
			outText = runner.getStdOutAsString();
			if (outText != null) {
				// skip html output
				int begin = outText.toLowerCase().indexOf("<body");
				// For HTML output only the body is kept: newlines become spaces first, begin moves
				// to the '>' that closes the body tag, and <br> tags become spaces.
				if (begin > -1) {
					// replace all cr with space to be sure not to replace key
					// words out
					outText = StringUtil.replaceAllIgnoreCase(outText, "\n", " ");
					begin = outText.substring(begin).indexOf(">") + begin;
					int end = outText.toLowerCase().indexOf("</body>");
					if (begin >= 0 && end > begin)
						outText = outText.substring(begin + 2, end);
					outText = StringUtil.replaceAllIgnoreCase(outText, "<br>", " ");
					outText = StringUtil.replaceAllIgnoreCase(outText, "<br/>", " ");
				}
			}
		} else if (outputMode == BINARY) {
			mapimage = runner.getStdOutAsByteArray();
		}
		// The content type is stored in every mode, including text responses.
		imageType = runner.getStdOutContentType();
		debugErrorText = runner.getStdErrAsString();
		if (debugErrorText != null && !debugErrorText.equals("")) {
			// The command is appended to any stderr text so the debug text shows what was run.
			debugErrorText += "\nCommandString: " + cmd;
		}
		runner.close();

		if (outputMode == TEXT) {
			// parse output from mapserver to get parameter value
			outputParms.clear();
			// parsPat accepts only whole lines of the form name=value with restricted characters;
			// errsPat flags lines that begin with an identifier followed by "():", e.g.
			// "loadMap(): cannot open".
			Pattern parsPat = Pattern.compile("^([a-zA-Z_0-9\\. ]+)=([a-zA-Z_0-9/\\. \\-]+)$");
			Pattern errsPat = Pattern.compile("^[a-zA-Z_0-9\\.]+\\(\\):");
			LineNumberReader lnr = new LineNumberReader(new StringReader(outText));
			String lineCopy = new String(outText);
			String err = "";
			msNativeOutput = "";
			while ((lineCopy = lnr.readLine()) != null) {
				msNativeOutput += lineCopy + '\n';
				Matcher m = parsPat.matcher(lineCopy);
				if (m.find())
					outputParms.put(m.group(1), m.group(2));

				m = errsPat.matcher(lineCopy);
				if (m.find())
					err += lineCopy + "\n";
			}
			// report the output as error if it has errors or no parameters
			if (err.length() > 0 || outputParms.size() == 0) {
				errorText = outText;
				debugErrorText = errorText + ((debugErrorText != null && !debugErrorText.equals("")) ? debugErrorText : "\nCommandString: " + cmd);
			}

		} else {
			// Binary result
			msNativeOutput = outText;
			// In binary mode outText is non-null only when the response was text, so errorText
			// stays null after a normal image response.
			errorText = outText;

			if (debugErrorText.length() > 0) {
				debugErrorText += "\nCommandString: " + cmd;
			} else if (runner.getStdOutContentType().toLowerCase().indexOf("text") >= 0 && outputMode == BINARY) {
				/* Text output indicates an error from mapserver */
				debugErrorText = msNativeOutput + "\nCommandString: " + cmd;
			}

		}

		println("Rendertime " + (System.currentTimeMillis() - startTime) / 1000.0 + " sec.");
		CBInfoSessionManager.getInstance().endRendering(startTime);

		// A non-zero exit code is prefixed to any existing error text, e.g. "MapServer exit code
		// is 1. <output>", and the command is logged regardless of the debug flags.
		if (rc != 0) {
			if (errorText == null) {
				errorText = "MapServer exit code is " + rc;
			} else {
				errorText = "MapServer exit code is " + rc + ". " + errorText;
			}
			logMapserverCall(logger, cmd, env);
		}

		if (outputMode == TEXT) {
			if (outputParms.size() > 0) {
				return true;
			}
		} else if (outputMode == BINARY) {
			if (mapimage != null)
				return true;
		} else {
			if (msNativeOutput != null && !msNativeOutput.equals("")) {
				return true;
			}
		}

		// Ensures a failed call never returns with an empty error message.
		if (errorText == null || errorText.equals("")) {
			errorText = "No output from Mapserver";
		}
		return false;
	}

	/**
	 * Logs only when cbinfo.mapserver.showcommand or jdaf.debug is set, whereas logMapserverCall
	 * logs every time.
	 */
	public static void logMapserverCallConditionally(JdafLogger logger, String cmd, String[] env) {
		if (CBInfoParam.getBooleanValue("cbinfo.mapserver.showcommand") || CBInfoParam.getBooleanValue("jdaf.debug")) {
			logMapserverCall(logger, cmd, env);
		}
	}

	public static void logMapserverCall(JdafLogger logger, String cmd, String[] env) {
		logger.debug("Showcommand:\n" + MapServerUtils.environmentToString(env) + cmd);
	}

	public Properties getOutputParms() {
		return outputParms;
	}

	public String getMapserverNativeOutput() {
		return msNativeOutput;
	}

	/**
	 * The text goes through filterErrorText, so a configured replacer can change what callers see.
	 */
	public String getErrorText() {
		if (errorText != null) {
			return filterErrorText(errorText);
		} else {
			return errorText;
		}
	}

	public byte[] getMapimage() {
		return mapimage;
	}

	public String getImageType() {
		return imageType;
	}

	public void setErrorTextReplacers(Properties errorTextReplacers) {
		this.errorTextReplacers = errorTextReplacers;
	}

	public String getDebugErrorText() {
		return debugErrorText;
	}

	/**
	 * Returns "" for an absent parameter, otherwise the encoded name, '=' and the encoded value.
	 */
	private String getFirstParString(String parName) {
		if (!inputParms.exists(parName))
			return "";
		return MapserverQueryStringEncoder.encode(parName) + "="
				+ MapserverQueryStringEncoder.encode(inputParms.getString(parName));
	}

	private String getParString(String parName) throws Exception {
		String retval;
		if ((retval = getFirstParString(parName)) == "")
			return "";
		return retval;
	}

	/**
	 * Entries are ordered PROJ_LIB, GDAL_DATA, CURL_CA_BUNDLE (each only when set and not blank,
	 * with a canonicalised path), then the trimmed comma-separated items of cbinfo.mapserver.env;
	 * e.g. projlib set and env "A=1, B=2" give three entries.
	 */
	public static String[] getEnvironment(CBInfoParam params) throws Exception {
		String projLib = params.getLocalStringValue("cbinfo.mapserver.projlib");
		String gdalData = params.getLocalStringValue("cbinfo.ogr2ogr.gdal.dir");
		String caBundle = params.getLocalStringValue("cbinfo.mapserver.curl_ca_bundle");
		String envVars = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.env");
		String[] e1 = null;
		int size = 0;
		if (envVars != null && !envVars.trim().equals("")) {
			e1 = envVars.trim().split(",");
			size += e1.length;
		}

		List<String> v = new ArrayList<String>();
		if (projLib != null && projLib.trim().length() > 0) {
			size++;
			projLib = FileNames.getCanonicalFilename(projLib);
			v.add("PROJ_LIB=" + projLib);
		}
		if (gdalData != null && gdalData.trim().length() > 0) {
			size++;
			gdalData = FileNames.getCanonicalFilename(gdalData);
			v.add("GDAL_DATA=" + gdalData);
		}
		if (caBundle != null && caBundle.trim().length() > 0) {
			size++;
			caBundle = FileNames.getCanonicalFilename(caBundle);
			v.add("CURL_CA_BUNDLE=" + caBundle);
		}
		String[] env = new String[size];
		for (int i = 0; i < v.size(); i++) {
			env[i] = v.get(i);
		}
		for (int i = v.size(), h = 0; i < size; i++) {
			env[i] = e1[h++].trim();
		}
		return env;

	}

	/**
	 * The whole text is replaced by the value of the first key found case-insensitively inside it;
	 * keys are enumerated in hash table order, so when several keys match, which one wins does not
	 * follow insertion order.
	 */
	private String filterErrorText(String text) {
		if (errorTextReplacers != null) {
			Enumeration keys = errorTextReplacers.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				if (text.toLowerCase().indexOf(key.toLowerCase()) > -1) {
					text = errorTextReplacers.getProperty(key);
					break;
				}
			}
		}
		return text;
	}

	/**
	 * Reads jdaf.verbose, the same flag that makes ProcessRunner verbose.
	 */
	private boolean isDebug() {
		return cbInfoParam.getLocalBooleanValue("jdaf.verbose");
	}

	/**
	 * Every message goes to the server info log; it is also written to the debug logger when
	 * verbose output is on.
	 */
	private void println(final String s) {
		if (isDebug()) {
			logger.debug(s);
		}
		ServerLog.logInfo(this, null, s, null);
	}

}
