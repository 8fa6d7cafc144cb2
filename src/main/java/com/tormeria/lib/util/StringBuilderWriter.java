package com.tormeria.lib.util;

import java.io.Writer;

/**
 * A Writer that collects its output in a StringBuilder, like java.io.StringWriter but without
 * StringBuffer's locking. The buffer stays readable after close().
 */
public class StringBuilderWriter extends Writer {

	private final StringBuilder buffer;

	public StringBuilderWriter() {
		this(256);
	}

	public StringBuilderWriter(int initialCapacity) {
		buffer = new StringBuilder(initialCapacity);
	}

	@Override
	public void write(int c) {
		buffer.append((char) c);
	}

	@Override
	public void write(char[] cbuf, int off, int len) {
		buffer.append(cbuf, off, len);
	}

	@Override
	public void write(String str) {
		buffer.append(str);
	}

	@Override
	public void write(String str, int off, int len) {
		buffer.append(str, off, off + len);
	}

	/**
	 * @return the buffer itself, not a copy.
	 */
	public StringBuilder getBuffer() {
		return buffer;
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return buffer.toString();
	}
}
