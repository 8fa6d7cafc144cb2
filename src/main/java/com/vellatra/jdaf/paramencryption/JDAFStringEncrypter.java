package com.vellatra.jdaf.paramencryption;

import java.security.NoSuchAlgorithmException;

/**
 * Maps algo id 1 to AES128CTR with a key chosen by index from the key table.
 */
public class JDAFStringEncrypter extends StringEncrypter
{
	// Algos to use. Add more as needed.
	private StringEncrypterInterface aes128ctr=new AES128CTREncrypter();

	// Keys to use, every next key should be the new default key.
	private static final byte[][] aes128ctrkeys={
		null,		// key 0 not used
		// key 1
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}   // placeholder key
	};

	// Returns 1, the number of the last algo in the list above
	int getDefaultAlgoId() {
		// Must match a case in getAlgoKeyPair().
		return 1;
	}

	int getDefaultKeyId() {
		// The newest key is the last entry; older entries stay so older ciphertexts still decrypt.
		return aes128ctrkeys.length-1;
	}

	AlgoKeyPair getAlgoKeyPair(int algoid, int keyid) throws Exception {
		switch (algoid) {
			case 1:
				// Key 0 is rejected as its entry is null; unknown keys raise the same exception as
				// unknown algos.
				if (keyid<1 || keyid>=aes128ctrkeys.length) throw new NoSuchAlgorithmException();
				return new AlgoKeyPair(
					aes128ctr,
					// Pick the encryption key from the current set
					aes128ctrkeys[keyid]);
			default:
				throw new NoSuchAlgorithmException();
		}
	}

}
