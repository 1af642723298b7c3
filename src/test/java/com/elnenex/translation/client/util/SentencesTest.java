/*
 * Checks how text with inline markup is split into sentences, and how tag attributes of a source
 * sentence are copied onto its translation.
 */
package com.elnenex.translation.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elnenex.core.model.i18n.Locale;
import com.elnenex.translation.client.util.MixedContentSentenceParser.SentenceDiscriminator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SentencesTest {

	@Test
	public void identifiesSentencesBetweenPeriodsAndTags() {
		Map<SentenceDiscriminator, List<String>> sentences = Sentences.identifySentences("Open the lid. Then press <b>Start</b>.<br/> Wait.", Locale.en_US);
		// Breaks fall after a full stop and the space that follows it. The empty br element
		// between two sentences opens the next one, and both discriminators give the same list
		// here.
		assertEquals(Arrays.asList("Open the lid.", "Then press <b>Start</b>.", "<br/> Wait."), sentences.get(SentenceDiscriminator.CRC));
		assertEquals(sentences.get(SentenceDiscriminator.CRC), sentences.get(SentenceDiscriminator.FULL));
	}

	@Test
	public void breaksNeverFallInsideMarkupAndAttributesStayEscaped() {
		// A full stop inside an element never ends a sentence, while one at the top level does.
		// The test also expects a length element to gain a sequence attribute, an escaped
		// ampersand in an attribute to stay escaped, and a prefixed element to keep its namespace
		// declaration.
		assertEquals(Arrays.asList("Go.<b>Press <i>x</i> now. Then stop.</b>", "End."), crc("Go.<b>Press <i>x</i> now. Then stop.</b> End."));
		assertEquals(Arrays.asList("Go.", "<b>Press now. Then more</b> off."), crc("Go. <b>Press now. Then more</b> off."));
		assertEquals(Arrays.asList("Cut <length sequence=\"1\">10. Then more</length> off."), crc("Cut <length>10. Then more</length> off."));
		assertEquals(Arrays.asList("Press <b title=\"Fish &amp; chips\">here</b>.", "Go."), crc("Press <b title=\"Fish &amp; chips\">here</b>. Go."));
		assertEquals(Arrays.asList("Cut <p:x xmlns:p=\"urn:p\">10</p:x> off."), crc("Cut <p:x xmlns:p=\"urn:p\">10</p:x> off."));
	}

	private static List<String> crc(String text) {
		return Sentences.identifySentences(text, Locale.en_GB).get(SentenceDiscriminator.CRC);
	}

	/**
	 * de_DE must be refused with UnsupportedOperationException rather than returned as a single
	 * sentence.
	 */
	@Test(expected = UnsupportedOperationException.class)
	public void refusesALanguageItCannotCut() {
		Sentences.identifySentences("Öffnen Sie den Deckel.", Locale.de_DE);
	}

	@Test
	public void substituteTagSequencesCopiesSourceAttributesOntoTheTarget() {
		// Tags are matched by sequence. conversion-unit takes the source's value, aspect, which
		// only the target has, is dropped, and the attributes come out in a new order. Text with
		// no tags at all gives null.
		String target = MixedContentSentenceParser.substituteTagSequences(
				"Cut <length sequence=\"1\" conversion-unit=\"mm\">10</length> off.",
				"Schneiden Sie <length sequence=\"1\" conversion-unit=\"\" aspect=\"x\">10</length> ab.");
		assertEquals("Schneiden Sie <length conversion-unit=\"mm\" sequence=\"1\">10</length> ab.", target);
		assertNull(MixedContentSentenceParser.substituteTagSequences("No tags.", "Keine Tags."));
	}
}
