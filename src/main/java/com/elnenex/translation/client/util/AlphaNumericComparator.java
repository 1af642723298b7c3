/*
 * Orders strings naturally by splitting each into runs of digits or non-digits and comparing
 * paired runs in turn; digit runs compare numerically and other runs as text, optionally ignoring
 * case. The first unequal pair decides; otherwise the shorter string sorts first.
 */
package com.elnenex.translation.client.util;

import java.io.Serializable;
import java.util.Comparator;

public class AlphaNumericComparator implements Comparator<String>, Serializable {

	private final boolean caseSensitive;

	private static final long serialVersionUID = -6833126290559803241L;

	public AlphaNumericComparator(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public int compare(String s1, String s2) {
		ComparedString string1 = new ComparedString(s1);
		ComparedString string2 = new ComparedString(s2);

		while (!string1.isComplete() && !string2.isComplete()) {
			final String chunk1 = string1.getNextChunk();
			final String chunk2 = string2.getNextChunk();

			int rc;

			// Compares numbers by length first, then digit by digit
			if (string1.isChunkNumeric() && string2.isChunkNumeric()) {
				final int len1 = chunk1.length();
				// The longer digit run is larger, so "10" vs "9" gives 1; leading zeros count
				// toward length, so "007" sorts after "8".
				rc = len1 - chunk2.length();
				if (rc == 0) {
					for (int i = 0; i < len1; i++) {
						rc = chunk1.charAt(i) - chunk2.charAt(i);
						if (rc != 0) {
							return rc;
						}
					}
				}
			} else {
				// Also reached when only one chunk is digits, so "1" vs "a" are compared as text.
				rc = caseSensitive ? chunk1.compareTo(chunk2) : chunk1
						.compareToIgnoreCase(chunk2);
			}

			if (rc != 0) {
				return rc;
			}
		}
		// All paired chunks matched, so for "a1" vs "a1b" this gives 2 - 3 = -1.
		return string1.getLength() - string2.getLength();
	}

	/**
	 * Walks a string in chunks of consecutive digits or non-digits.
	 */
	private static class ComparedString {
		private final String text;
		private final int length;
		private int index;
		private boolean chunkNumeric;

		ComparedString(String text) {
			this.text = text;
			length = text.length();
		}

		int getLength() {
			return length;
		}

		boolean isComplete() {
			return index >= length;
		}

		boolean isChunkNumeric() {
			return chunkNumeric;
		}

		String getNextChunk() {
			final int start = index;
			// Callers must check isComplete first, since an exhausted string makes charAt throw.
			chunkNumeric = Character.isDigit(text.charAt(index++));
			while (index < length) {
				final char ch = text.charAt(index);
				if (Character.isDigit(ch) != chunkNumeric) {
					break;
				}
				index++;
			}
			return text.substring(start, index);
		}
	}

}
