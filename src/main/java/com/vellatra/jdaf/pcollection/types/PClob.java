/*
 * Wraps a string so equals, hashCode and toString follow its text; a null text is allowed.
 */
package com.vellatra.jdaf.pcollection.types;

import java.io.Serializable;

/**
 * Character large object content held in memory.
 */
public class PClob implements Serializable {

	private static final long serialVersionUID = 1L;

	private String text;

	public PClob(String text) {
		this.text = text;
	}

	public String getString() {
		return text;
	}

	public boolean equals(Object o) {
		// Two clobs with null text are equal; a null text never equals a non-null one.
		return o instanceof PClob && (text == null ? ((PClob) o).text == null : text.equals(((PClob) o).text));
	}

	public int hashCode() {
		return text == null ? 0 : text.hashCode();
	}

	public String toString() {
		return text;
	}
}
