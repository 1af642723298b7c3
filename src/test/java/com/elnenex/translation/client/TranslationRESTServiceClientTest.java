/*
 * Checks the translation memory against a StubServer loaded from the sample data. A sentence is
 * unknown until its XLIFF is downloaded, given a target, uploaded, and its entry moved along
 * to-import-translation; after that a lookup finds it, but only for its source locale. Each test
 * gets a fresh server, so these changes do not carry over between tests.
 */
package com.elnenex.translation.client;

import static org.junit.Assert.assertEquals;

import com.elnenex.core.model.i18n.Locale;
import com.elnenex.stubs.StubServer;
import com.elnenex.workflow.client.Transition;
import com.elnenex.workflow.client.WorkflowRESTServiceClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The translation memory, against the server replacement.
 */
public class TranslationRESTServiceClientTest {

	private StubServer server;

	@Before
	public void start() throws Exception {
		// Port 0 lets the server choose a free port, which getPort reads back.
		server = new StubServer(0, "stubs/sample-data.xml");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void listMatchesFindsTheSentencesOfACompletedTranslation() throws Exception {
		URI uri = URI.create("http://localhost:" + server.getPort() + "/app/");
		TranslationRESTServiceClient translation = new TranslationRESTServiceClient(uri, "anna", "secret", "2.0", 0, null);
		assertEquals(0, translation.listMatches("Then press the Start button.", Locale.en_US, null).size());
		// A pair already in the sample memory is found by its exact source sentence.
		assertEquals("Drücken Sie „Start“.", translation.listMatches("Press “Start”.", Locale.en_US, null).get(0).getTranslatedSentence());

		String xliff;
		try (InputStream download = translation.downloadXliff(1)) {
			xliff = new String(download.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Adds a target right after the matching source, so the uploaded XLIFF carries a
		// translated pair for that sentence while the other units stay untranslated.
		xliff = xliff.replace("<source>Then press the Start button.</source>", "<source>Then press the Start button.</source><target>Drücken Sie dann Start.</target>");
		translation.uploadXliff(1, new ByteArrayInputStream(xliff.getBytes(StandardCharsets.UTF_8)));
		// A workflow client for the same user moves the entry, and that move is what copies the
		// uploaded pairs into the memory.
		new WorkflowRESTServiceClient(uri, "anna", "secret", "2.0", 0, null).move(1, new Transition("to-import-translation", null));

		List<MatchedSentenceDetails> matches = translation.listMatches("Then press the Start button.", Locale.en_US, null);
		assertEquals(1, matches.size());
		assertEquals("Drücken Sie dann Start.", matches.get(0).getTranslatedSentence());
		assertEquals(Locale.de_DE, matches.get(0).getTranslationLocale());
		// Lookups filter on the source locale, so en_GB does not see a pair stored under en_US.
		assertEquals(0, translation.listMatches("Then press the Start button.", Locale.en_GB, null).size());
	}
}
