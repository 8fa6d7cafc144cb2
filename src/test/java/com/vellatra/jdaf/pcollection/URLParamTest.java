/*
 * Parses query strings into named parameters with URLParam: percent-decoding in a given charset,
 * base64 values marked by a name suffix, and empty or absent parameters. The second test fills
 * parameters from a row with lowercased keys and round-trips them through text and Base32.
 */
package com.vellatra.jdaf.pcollection;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Assert;
import org.junit.Test;

/**
 * Parsing request parameters from a query string, and the encodings they use.
 */
public class URLParamTest {

	@Test
	public void parseQueryString() {
		byte[] latin1 = "navn = 'Århus'".getBytes(StandardCharsets.ISO_8859_1);
		// The filter is base64 of Latin-1 bytes, then URL-encoded, because base64 text can contain
		// +, / and =.
		String filter = URLEncoder.encode(Base64.encodeBytes(latin1, Base64.DONT_BREAK_LINES), StandardCharsets.UTF_8);
		// With ISO-8859-1, %E6 decodes to æ and + to a space. The suffix "_base64" makes
		// filter_base64 readable as filter, decoded from base64 with that charset.
		URLParam p = new URLParam("page=map&text=%E6bler+og&filter_base64=" + filter + "&flag", "ISO-8859-1", true, "_base64");
		Assert.assertEquals("map", p.getString("page"));
		Assert.assertEquals("æbler og", p.getString("text"));
		Assert.assertEquals("navn = 'Århus'", p.getString("filter"));
		// The suffixed name itself is not kept as a parameter.
		Assert.assertFalse(p.exist("filter_base64"));
		Assert.assertTrue(p.exists("flag"));
		// A name without = is present with an empty value. An absent name also gives an empty
		// string, not null, so only exist or exists tells the two apart.
		Assert.assertEquals("", p.getString("flag"));
		Assert.assertFalse(p.exist("profile"));
		Assert.assertEquals("", p.getString("profile"));
		Assert.assertEquals("map", p.toRow().column("page").toString());

		// Without the suffix argument, a name ending in _base64 is an ordinary parameter and its
		// value stays encoded.
		URLParam plain = new URLParam("a_base64=YQ==", null);
		Assert.assertEquals("YQ==", plain.getString("a_base64"));
	}

	@Test
	public void keysAndRoundTrips() {
		Row r = new RowBuilder().string("SessionId", "s1").string("Layers", "a,b").build();
		URLParam p = new URLParam();
		// With KEYS_LOWERCASE, keys taken from the row are lowercased and keep the row's column
		// order.
		p.setKeyTranslation(Param.KEYS_LOWERCASE);
		p.setFrom(r);
		Assert.assertEquals("s1", p.getProperties().getProperty("sessionid"));
		Assert.assertArrayEquals(new String[] { "sessionid", "layers" }, p.getKeys());

		// toString produces text that the Param constructor parses back into the same values.
		Param copy = new Param(p.toString());
		Assert.assertEquals("a,b", copy.getString("layers"));

		String encoded = Base32.encodeString("a/b:c?").toLowerCase();
		// After lowercasing, the Base32 text uses only letters, the digits 2 to 7 and = padding,
		// and decoding accepts that lowercase form.
		Assert.assertTrue(encoded.matches("[a-z2-7=]+"));
		Assert.assertEquals("a/b:c?", Base32.decodeToString(encoded));
	}
}
