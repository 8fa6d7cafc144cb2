package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.jdaf.pcollection.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto ticket class used for authenticating sessions.  Each instance
 * holds its own random key and generates Base64 HmacSHA1 tickets from it.
 * 
 * The basic usage of CryptoTicket is as follows:
 * <pre>
 *   AdminServlet code:
 *      1. On login, pass username through CryptoTicket.
 *      2. Store CryptoTicket value in session object.
 * 
 *   Performing session authentications:
 *      1. Pass username through CryptoTicket.
 *      2. Compare with CryptoTicket value passed in on http request.
 *      3. On success use username value to load user data.
 * </pre>
 */
public class CryptoTicket {
    public static final String S_SHA1PRNG = "SHA1PRNG";
    private static final String     HMAC_SHA1 = "HmacSHA1";
    private SecureRandom                 csprng;
    private static final int             KEYSIZE = 256 / 8;  // 256 bits.
    private byte[]                 key = new byte[KEYSIZE];

    /** Setup ticket generator with a random key. */
    public CryptoTicket() {
        // Load the random generator.
        try {
            if (csprng == null) {
                csprng = SecureRandom.getInstance(S_SHA1PRNG);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.toString());
        }
        genNewKey();
    }

    /** Generate a new random key. */
    public void genNewKey() {
        csprng.nextBytes(key);
    }

    /**
     * Generates a cryptographic ticket corresponding to 'data' using the
     * internal key.
     * @param data data to generate the ticket for
     * @return CryptoTicket Base64 value for 'data'.
     */
    public String genTicket(String data) {
        byte[] hmac;
        try {
            Mac hmacsha1 = Mac.getInstance(HMAC_SHA1);

            hmacsha1.init(new SecretKeySpec(key, HMAC_SHA1));

            hmac = hmacsha1.doFinal(data.getBytes());
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return Base64.encodeBytes(hmac, Base64.DONT_BREAK_LINES);
    }
}
