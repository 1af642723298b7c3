package com.elnenex.core.service.util;

import com.google.common.base.Charsets;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Utility class for exceptions
 * 
 */
public final class Exceptions {

	private Exceptions() {
		// do nothing
	}
	
	/**
	 * Returns the stack trace of a throwable as string
	 * 
	 * @param exception
	 *            the throwable
	 * @return the stack trace
	 */
	public static String getStackTrace(Throwable exception) {
		StringWriter stringWriter = new StringWriter();
		
		// Closing the writer flushes the trace into the StringWriter before it is read.
		try (PrintWriter printWriter = new PrintWriter(stringWriter)) {
			exception.printStackTrace(printWriter);
		}
		
		return stringWriter.toString();
	}
	
	/**
	 * Returns the stack trace of a throwable as bytes, encoded in UTF-8 charset
	 * 
	 * @param exception
	 *            the throwable
	 * @return the stack trace
	 */
	public static byte[] getStackTraceAsBytes(Throwable exception) {
		return getStackTrace(exception).getBytes(Charsets.UTF_8);
	}

	/**
	 * Throws a specific checked exception matching given class argument,
	 * if it was a cause of this exception
	 * 
	 * @param exception
	 *            the exception to be thrown
	 * @param exceptionClass
	 *            Class of the exception subtype to be thrown
	 * @throws Exception
	 */
	public static void throwMatchingCause(Exception exception, Class<? extends Exception> exceptionClass) throws Exception {
		
		// Always throws. Walks the cause chain until an instance of exceptionClass is found or the
		// next cause is null or not an Exception, such as an Error.
		Exception currentException = exception;
		// Search through the cause chain of the exception only if the exceptions are an Exception in the first place
		while (!exceptionClass.isAssignableFrom(currentException.getClass())
				&& currentException.getCause() instanceof Exception) {
			currentException = (Exception) currentException.getCause();
		}
		
		// A match is thrown as-is, e.g. an IOException wrapped in a RuntimeException. Otherwise
		// the original exception is rethrown.
		if (exceptionClass.isAssignableFrom(currentException.getClass())
				&& Exception.class.isAssignableFrom(currentException.getClass())) {
			throw exceptionClass.cast(currentException);
		} else {
			throw exception;
		}
		
	}
	
}
