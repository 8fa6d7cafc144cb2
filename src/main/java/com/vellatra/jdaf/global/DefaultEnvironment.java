package com.vellatra.jdaf.global;

import java.util.Map;
import java.util.Properties;

/**
 * The operating system's environment variables as Properties, read once when first asked for.
 * Parameters looks parameters up in it when the System property cbinfo.use.environment is true,
 * and ProcessRunner passes it on to the processes it starts.
 */
public class DefaultEnvironment extends Properties {

	private static final long serialVersionUID = 1L;

	private static DefaultEnvironment instance = null;

	private DefaultEnvironment() {
		for (Map.Entry<String, String> e : System.getenv().entrySet()) {
			setProperty(e.getKey(), e.getValue());
		}
	}

	public static synchronized DefaultEnvironment getInstance() throws Exception {
		if (instance == null) {
			instance = new DefaultEnvironment();
		}
		return instance;
	}
}
