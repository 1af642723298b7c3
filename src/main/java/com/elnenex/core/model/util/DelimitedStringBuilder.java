/*
 * Joins appended values into one string, putting the delimiter between them but not before the
 * first. Both append overloads share the private delimiter check, and reset empties the text so
 * the next append starts without a delimiter.
 */
package com.elnenex.core.model.util;

public class DelimitedStringBuilder {

    private final StringBuilder builder = new StringBuilder();

    private final CharSequence delimiter;

    public DelimitedStringBuilder(final CharSequence delimiter) {
        this.delimiter = delimiter;
    }

    public DelimitedStringBuilder append(final CharSequence value) {
        appendDelimiter();
        builder.append(value);
        return this;
    }
    
    public DelimitedStringBuilder append(final Object value) {
        appendDelimiter();
        builder.append(value);
        return this;
    }

    public DelimitedStringBuilder reset() {
        builder.setLength(0);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }

    /**
     * The test is on the current text length, not on how many values were appended: with delimiter
     * "," appending "a" then "b" gives "a,b", but appending "" then "b" gives "b".
     */
    private void appendDelimiter() {
        if (builder.length() > 0) {
            builder.append(delimiter);
        }
    }
}
