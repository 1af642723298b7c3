package com.elnenex.translation.client.util;

import com.elnenex.core.model.i18n.Locale;
import com.elnenex.core.model.util.Strings;
import com.elnenex.core.service.util.Characters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utility class for sentences manipulation
 * 
 */
public final class Sentences {

    private Sentences() {
        // forbid instantiation
    }

    /**
     * Parse (identify) the sentences contained in a given text for a given language
     * 
     * @param text
     *            Text to parse
     * @param locale
     *            Text language
     * 
     * @return Map between identified sentences and their type
     * @throws UnsupportedOperationException
     *             Sentences identification in a particular language has not been implemented yet
     */
    public static Map<MixedContentSentenceParser.SentenceDiscriminator, List<String>> identifySentences(String text, Locale locale)
            throws UnsupportedOperationException {
        // The parser is built before the locale is checked, so whatever its constructor does also
        // runs for a locale that then throws.
        MixedContentSentenceParser parser = new MixedContentSentenceParser(text);

        // Only en_US and en_GB are accepted, and both use the same parser. A null locale makes the
        // switch itself throw NullPointerException.
        switch (locale) {
        case en_US:
            return parser.getIdentifiedSentences();
        case en_GB:
            return parser.getIdentifiedSentences();
        default:
            throw new UnsupportedOperationException("Sentences identification in " + locale);
        }

    }

    /**
     * Dumb identification for English of the sentences in a string: a sentence is a collection of characters followed by a period, and
     * followed by a single space + either a uppercase letter or an opening HTML tag '<'. Sometimes, the following space is not present:
     * "the window.<br>". HTML tags are skipped whole: <br>, <a href="index.html">Click here</a>
     * 
     * @param text
     *            Text to parse
     * 
     * @return List of identified sentences
     */
    private static List<String> identifyEnglishSentences(String text) {
        List<String> sentences = new ArrayList<>();

        // All indices below refer to the normalised text, so the returned sentences are substrings
        // of it rather than of the input.
        text = Strings.normalise(text);

        int sentenceStart = 0;
        int sentenceEnd = 0;

        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);

            if (c == '<') {
                int closingTagEnd = getClosingTagEnd(text, index);

                // If no tag end is found, the '<' is passed over without opening or closing a
                // sentence.
                if (closingTagEnd != -1) {
                    if (closingTagEnd == text.length()) {
                        // The tag ends the text: close the last sentence
                        sentences.add(text.substring(sentenceStart, closingTagEnd));
                    }
                    // Skip the whole closing tag
                    index = closingTagEnd - 1;
                }
            } else if (index == text.length() - 1) {
                // The last character always closes the final sentence, whether or not it is a
                // period.
                sentenceEnd = index + 1;
                sentences.add(text.substring(sentenceStart, sentenceEnd));
            } else {
                char next = text.charAt(index + 1);

                // A period ends a sentence when it is followed directly by '<', or by a space and
                // then an uppercase letter or '<'. Example: in "Open it. Then close." the period
                // at 7 is followed by ' ' and 'T', so "Open it." (0 to 8) is added.
                if (c == '.'
                        && ((next == ' ' && (Characters.isUpperCase(text.charAt(index + 2)) || text.charAt(index + 2) == '<')) || next == '<')) {
                    sentenceEnd = index + 1;
                    sentences.add(text.substring(sentenceStart, sentenceEnd));
                    // The next sentence starts at 9 in that example, past the space. With no
                    // space, it starts right at the tag.
                    sentenceStart = (next == '<' ? sentenceEnd : sentenceEnd + 1);
                }

            }
        }

        return sentences;
    }

    /**
     * Find the whole opening / closing tag at 'openningTagStart'
     * 
     * @param text
     *            Reference text
     * @param openningTagStart
     *            Position of tag beginning
     * 
     * @return Position of tag closing or -1 if endTag not found
     */
    private static int getClosingTagEnd(String text, int openningTagStart) {
        // Returns the index just past the tag, or -1. A '<' in the last position cannot start a
        // tag.
        if (openningTagStart == text.length() - 1) {
            return -1;
        }

        int indexOfNextSlashAndGreaterThan = text.indexOf("/>", openningTagStart);
        int indexOfNextGreaterThan = text.indexOf('>', openningTagStart);

        // A "/>" found before any '>' is taken as a self-closing tag. For "<br/>" at 0, "/>" is at
        // 3, so 5 is returned.
        if (indexOfNextSlashAndGreaterThan != -1 && (indexOfNextGreaterThan == -1 || indexOfNextSlashAndGreaterThan < indexOfNextGreaterThan)) {
            return indexOfNextSlashAndGreaterThan + 2;
        }

        if (indexOfNextGreaterThan == -1) {
            return -1;
        }

        int indexOfNextLessThan = text.indexOf('<', openningTagStart + 1);

        // Another '<' before the '>' means this '<' does not start a tag. Having no later '<' at
        // all also gives -1, because a closing tag has to follow.
        if (indexOfNextLessThan == -1 || indexOfNextLessThan < indexOfNextGreaterThan) {
            return -1;
        }

        // The name is everything between '<' and '>', so a tag with attributes fails the pattern
        // below and returns -1.
        String tagName = text.substring(openningTagStart + 1, indexOfNextGreaterThan);

        if (!tagName.matches("^[A-Za-z_]([A-Za-z0-9_\\-\\.])*$")) {
            return -1;
        }

        String closingTag = "</" + tagName + ">";
        // The search starts at the opening tag and stops at the first matching closing tag. For
        // "<b>Hi</b>", "</b>" is at 5 and 9 is returned.
        int indexOfClosingTagStart = text.indexOf(closingTag, openningTagStart);

        return (indexOfClosingTagStart != -1 ? indexOfClosingTagStart + closingTag.length() : -1);
    }

}
