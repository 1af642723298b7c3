/*
 * Runs the workflow client against a fresh StubServer for each test, loaded from the sample data,
 * so claims, moves and attachments never leak from one test into another. A client for one user is
 * created before every test. The session test instead logs a second user in by hand over HTTP and
 * passes only the session id. Expected ids, states and messages come from the sample data.
 */
package com.elnenex.workflow.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elnenex.core.model.util.MimeType;
import com.elnenex.core.model.util.NameValuePair;
import com.elnenex.core.service.ObjectNotFoundException;
import com.elnenex.core.service.ValidationException;
import com.elnenex.stubs.StubServer;
import com.elnenex.translation.client.TranslationRESTServiceClient;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The workflow service, and sessions, against the server replacement.
 */
public class WorkflowRESTServiceClientTest {

	private StubServer server;
	private URI uri;
	private WorkflowRESTServiceClient anna;

	@Before
	public void start() throws Exception {
		server = new StubServer(0, "stubs/sample-data.xml");
		uri = URI.create("http://localhost:" + server.getPort() + "/");
		// The constructor authenticates, so a server that is not working fails here during setup
		// rather than inside a test.
		anna = new WorkflowRESTServiceClient(uri, "anna", "secret", "2.0", 0, null);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Reduces entries to their ids, kept in the order the server returned them, so assertions can
	 * compare plain lists.
	 */
	private static List<Long> ids(List<InboxEntry> entries) {
		List<Long> ids = new ArrayList<>();
		for (InboxEntry entry : entries) {
			ids.add(entry.getId());
		}
		return ids;
	}

	/**
	 * Fetches reject from the server instead of building it, so the transition carries its
	 * declared parameters, the first of which the callers set before moving.
	 */
	private Transition reject() throws Exception {
		for (Transition transition : anna.listTransitions("TRANSLATION", new State("to-translate"))) {
			if (transition.getId().equals("reject")) {
				return transition;
			}
		}
		throw new AssertionError("no reject transition");
	}

	@Test
	public void listsTheInboxOverAllWorkflowsWithItsStatesAndCount() throws Exception {
		// Filtering by state narrows the inbox to one entry, while the unfiltered inbox spans all
		// workflows. The count must agree with the four ids.
		assertEquals(Arrays.asList(5L), ids(anna.listInbox(new State("to-review"))));
		assertEquals(Arrays.asList(1L, 2L, 3L, 5L), ids(anna.listInbox()));
		assertEquals(4, anna.getInboxEntryCount());
		assertEquals(5, anna.listStates().size());
		// listInboxExcept drops the given ids and stays within the one workflow.
		assertEquals(Arrays.asList(2L, 3L), ids(anna.listInboxExcept("TRANSLATION", Collections.singleton(1L))));
	}

	@Test
	public void listNotExistingTasksNamesEntriesThatLeftTheInbox() throws Exception {
		// Entry 4 (not in this user's inbox) and entry 99 (no such entry) both count as not
		// existing. After the move below, entry 1 counts as not existing too.
		assertEquals(Arrays.asList(4L, 99L), anna.listNotExistingTasks("TRANSLATION", new LinkedHashSet<>(Arrays.asList(1L, 2L, 4L, 99L))));
		Transition reject = reject();
		reject.getParameters().get(0).setValue("Out of scope");
		anna.move(1, reject);
		assertEquals(Arrays.asList(1L), anna.listNotExistingTasks("TRANSLATION", new LinkedHashSet<>(Arrays.asList(1L, 2L))));
	}

	@Test
	public void mapsTransitionsByTheCallersOwnPairs() throws Exception {
		NameValuePair translation = new NameValuePair("TRANSLATION", new State("to-translate"));
		NameValuePair review = new NameValuePair("REVIEW", new State("to-review"));
		Map<NameValuePair, List<Transition>> transitions = anna.mapTransitionsForWorkflowStates(new HashSet<>(Arrays.asList(translation, review)));
		// The result is keyed by the caller's own pair objects, so lookups with those same
		// instances work. One unknown state makes the whole call fail with a message that names
		// the state and the workflow.
		assertEquals(2, transitions.get(translation).size());
		assertEquals("approve", transitions.get(review).get(0).getId());
		try {
			anna.mapTransitionsForWorkflowStates(Collections.singleton(new NameValuePair("REVIEW", new State("nowhere"))));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("No state nowhere in workflow REVIEW", e.getMessage());
		}
	}

	@Test
	public void moveNeedsTheMandatoryParametersAndATransitionOfTheState() throws Exception {
		// Entry 2 is claimed first, because moving works only on entries the caller has claimed.
		anna.claim(Collections.singleton(2L));
		try {
			// A bare reject lacks its mandatory reason and is refused. approve is not a transition
			// of to-translate, so it is refused with that state named.
			anna.move(2, new Transition("reject", null));
			fail();
		} catch (ValidationException e) {
			assertEquals("Parameter reason is mandatory", e.getMessage());
		}
		try {
			anna.move(2, new Transition("approve", null));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("No transition approve from state to-translate", e.getMessage());
		}
		Transition reject = reject();
		reject.getParameters().get(0).setValue("Außerhalb des Auftrags");
		anna.move(2, reject);
		List<WorkflowHistoryEntry> history = anna.getHistory(2);
		// The history has one entry per change: the claim recorded to-translate and the move
		// recorded rejected.
		assertEquals(Arrays.asList("to-translate", "rejected"), Arrays.asList(history.get(0).getState().getId(), history.get(1).getState().getId()));
		assertEquals("anna", history.get(1).getUsername());
		try {
			anna.getHistory(99);
			fail();
		} catch (ObjectNotFoundException e) {
			assertEquals("No inbox entry 99", e.getMessage());
		}
	}

	@Test
	public void attachmentsComeBackWithTheirBytesAndType() throws Exception {
		byte[] notes = "Keep the term Start.".getBytes(StandardCharsets.UTF_8);
		anna.createAttachment(1, "notes.txt", "Reviewer notes", new ByteArrayInputStream(notes));
		// The description may be null. The test expects the content type PDF for the .pdf name.
		anna.createAttachment(1, "scan.pdf", null, new ByteArrayInputStream(new byte[] {37, 80, 68, 70}));
		List<AttachmentDetails> attachments = anna.listAttachments(1);
		assertEquals(2, attachments.size());
		assertEquals("Reviewer notes", attachments.get(0).getDescription());
		assertEquals(MimeType.PDF, attachments.get(1).getContentType());
		MIMEContent content = anna.getAttachmentContent(1, attachments.get(0).getId());
		assertArrayEquals(notes, content.getBytes());
		// The text attachment comes back with a UTF-8 charset added to its type.
		assertEquals("text/plain; charset=UTF-8", content.getContentType());
		try {
			// Entry 4 is not claimed by this user, so attaching to it is refused.
			anna.createAttachment(4, "notes.txt", null, new ByteArrayInputStream(notes));
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Inbox entry 4 is not claimed by anna", e.getMessage());
		}
	}

	@Test
	public void aSessionOfALoginIsReusedWithoutCredentials() throws Exception {
		// Logs in with HTTP Basic directly to get a session cookie for another user. The session
		// id is the cookie value after "JSESSIONID=", up to the first semicolon.
		HttpURLConnection login = (HttpURLConnection) new URL(uri + "workflow/service/1_0/authenticate").openConnection();
		login.setRequestMethod("POST");
		login.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ben:secret".getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, login.getResponseCode());
		String sessionId = login.getHeaderField("Set-Cookie").split(";")[0].substring("JSESSIONID=".length());

		// The session-id constructors take no credentials. This user's inbox and the download of
		// entry 4 show that the session alone identifies the user, while an unknown session fails
		// as authentication.
		assertEquals(Arrays.asList(2L, 3L, 4L), ids(new WorkflowRESTServiceClient(uri, sessionId, "2.0", 0, null).listInbox("TRANSLATION")));
		new TranslationRESTServiceClient(uri, sessionId, "2.0", 0, null).downloadXliff(4).close();
		try {
			new WorkflowRESTServiceClient(uri, "no-such-session", "2.0", 0, null);
			fail();
		} catch (SecurityException e) {
			assertEquals("Authentication", e.getMessage());
		}
	}
}
