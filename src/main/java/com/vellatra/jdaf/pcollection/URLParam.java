package com.vellatra.jdaf.pcollection;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The parameters of a request URL, parsed from its query string in the request's encoding.
 */
public class URLParam extends Param {

	private static final long serialVersionUID = 1L;

	public URLParam() {
	}

	public URLParam(String queryString) {
		super(queryString);
	}

	/**
	 * A null encoding means UTF-8.
	 */
	public URLParam(String queryString, String encoding) {
		parse(queryString, charset(encoding), null);
	}

	/**
	 * With base64 set, keys ending in base64Suffix (e.g. "filter_base64") carry base64 values,
	 * stored decoded under the key without the suffix ("filter").
	 */
	public URLParam(String queryString, String encoding, boolean base64, String base64Suffix) {
		parse(queryString, charset(encoding), base64 ? base64Suffix : null);
	}

	public URLParam(Row r) {
		super(r);
	}

	private static Charset charset(String encoding) {
		return encoding == null || encoding.length() == 0 ? StandardCharsets.UTF_8 : Charset.forName(encoding);
	}
}
