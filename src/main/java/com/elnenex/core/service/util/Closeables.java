package com.elnenex.core.service.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Utility class for closing resources
 */
public final class Closeables {

	private Closeables() {
		// do nothing
	}

	/**
	 * Closes the resource, if there is one.
	 *
	 * @param closeable resource to close, or null
	 * @param swallowIOException true to ignore an IOException from close, false to rethrow it
	 *            unchecked
	 */
	public static void close(Closeable closeable, boolean swallowIOException) {
		try {
			com.google.common.io.Closeables.close(closeable, swallowIOException);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
