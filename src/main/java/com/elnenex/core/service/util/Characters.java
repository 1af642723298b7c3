package com.elnenex.core.service.util;

/**
 * Utility class for characters
 */
public final class Characters {

	private Characters() {
		// do nothing
	}

	public static boolean isLowerCase(char c) {
		return Character.isLowerCase(c);
	}

	public static boolean isUpperCase(char c) {
		return Character.isUpperCase(c);
	}
}
