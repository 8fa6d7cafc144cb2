/*
 * Wraps a byte array so equals and hashCode compare contents, not array identity.
 */
package com.vellatra.jdaf.pcollection.types;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Binary large object content held in memory.
 */
public class PBlob implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] bytes;

	/**
	 * Stores the caller's array itself; later changes to it alter equality and hash.
	 */
	public PBlob(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public boolean equals(Object o) {
		return o instanceof PBlob && Arrays.equals(bytes, ((PBlob) o).bytes);
	}

	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
