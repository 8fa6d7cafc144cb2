package com.vellatra.jdaf.global;

import com.vellatra.jdaf.paramencryption.JDAFParamEncrypter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;

/**
 * Parameter files with encrypted values, parameters from the environment, and the tolerant URL
 * decoding of configured values.
 */
public class ParametersTest {

	@Test
	public void encryptedParamFile() throws Exception {
		// The admin console's parameter encrypter makes the ciphertext that goes into the file.
		String cipher = new JDAFParamEncrypter().encrypt("tiger");
		String altered = cipher.substring(0, 10) + (cipher.charAt(10) == 'A' ? 'B' : 'A') + cipher.substring(11);
		File f = File.createTempFile("params", ".xml");
		Files.write(f.toPath(), ("<params>\n"
				+ "  <param name=\"test.db.password\" encrypted=\"true\">" + cipher + "</param>\n"
				+ "  <param name=\"test.db.broken\" encrypted=\"true\">" + altered + "</param>\n"
				+ "  <param name=\"test.db.user\">scott</param>\n"
				+ "</params>\n").getBytes("UTF-8"));
		JDAFParam p = new JDAFParam();
		p.loadLocalConfiguration(f.getAbsolutePath());
		f.delete();
		Assert.assertEquals("tiger", p.getLocalStringValue("test.db.password"));
		Assert.assertTrue(p.getLocalParameters().isEncrypted("test.db.password"));
		Assert.assertEquals(cipher, p.getLocalParameters().getCiphertext("test.db.password"));
		Assert.assertEquals("scott", p.getLocalStringValue("test.db.user"));
		// A value that does not decrypt (here one altered character) is kept as it stands in the file.
		Assert.assertEquals(altered, p.getLocalStringValue("test.db.broken"));
	}

	@Test
	public void environmentLookup() throws Exception {
		JDAFParam p = new JDAFParam();
		p.useLocalEnvironment(true);
		Assert.assertNull(p.getLocalStringValue("path"));
		System.setProperty("cbinfo.use.environment", "true");
		try {
			// Found as the upper case environment variable.
			Assert.assertEquals(System.getenv("PATH").trim(), p.getLocalStringValue("path"));
		} finally {
			System.clearProperty("cbinfo.use.environment");
		}
	}

	@Test
	public void tolerantUrlDecoding() {
		Assert.assertEquals("a b/æ 50% off %zz", TolerantURLDecoder.decode("a+b%2F%C3%A6 50% off %zz"));
		Assert.assertEquals("100%", TolerantURLDecoder.decode("100%"));
	}
}
