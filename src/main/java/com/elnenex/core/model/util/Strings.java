package com.elnenex.core.model.util;

import java.util.Collection;
import java.util.Locale;

public class Strings {

    private Strings() {

    }

    /**
     * Convert every character to lower-case, on a null String it will return null
     * 
     * @param string the string to convert to lower-case
     * @return the lower-case String or null if string is null
     */
    public static String toLowerCase(final String string) {
        // Locale.ENGLISH keeps results independent of the default locale; under a Turkish locale
        // "TIF" would otherwise lower to a dotless i.
        return (string != null) ? string.toLowerCase(Locale.ENGLISH) : null;
    }

    /**
     * Convert every character to upper-case, on a null String it will return null
     * 
     * @param string the string to convert to upper-case
     * @return the upper-case String or null if string is null
     */
    public static String toUpperCase(final String string) {
        return (string != null) ? string.toUpperCase(Locale.ENGLISH) : null;
    }

    public static boolean startsWithIgnoreCase(final String string, final String prefix) {
        return (string != null && prefix != null) ? toLowerCase(string).startsWith(
                toLowerCase(prefix)) : false;
    }

    public static String normalise(final String string) {
        // Only "\n" and "\t" become spaces; other control characters such as "\r" are kept.
        // Example: " a\t\tb \n" gives "a b".
        return removeMultipleSpaces(removeNonPrintableCharacters(string)).trim();
    }

    public static String camelCaseToWordSeparator(final String string, final String wordSeparator) {
        // Splits before the last capital of an acronym, before any capital after a non-capital,
        // and between a letter and a non-letter. With "_", "getHTTPResponse2" gives
        // "get_HTTP_Response_2".
        final String regex = String.format("%s|%s|%s", "(?<=[A-Z])(?=[A-Z][a-z])",
                "(?<=[^A-Z])(?=[A-Z])", "(?<=[A-Za-z])(?=[^A-Za-z])");
        return string.replaceAll(regex, wordSeparator);
    }

    public static String asCommaSeparated(final Collection<? extends Object> values) {
        final StringBuilder commaSeparated = new StringBuilder();
        if (!values.isEmpty()) {
            for (Object value : values) {
                // Enums contribute name(), not toString().
                commaSeparated.append(value instanceof Enum<?> ? ((Enum<?>) value).name() : value
                        .toString()).append(",");
            }
            // Drops the trailing comma; an empty collection yields "".
            commaSeparated.deleteCharAt(commaSeparated.length() - 1);
        }
        return commaSeparated.toString();
    }

    private static String removeMultipleSpaces(final String string) {
        final StringBuilder buffer = new StringBuilder();
        // Runs of spaces split into empty tokens, which are skipped. The space added before the
        // first token is cut off on return.
        for (String token : string.trim().split(" ")) {
            if (!token.isEmpty()) {
                buffer.append(" ").append(token);
            }
        }
        return (buffer.length() > 0) ? buffer.toString().substring(1) : buffer.toString();
    }
    private static String removeNonPrintableCharacters(final String string) {
        return string.replace("\n", " ").replace("\t", " ");
    }
}
