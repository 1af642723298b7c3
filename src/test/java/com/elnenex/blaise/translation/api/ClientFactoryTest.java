/*
 * Tests ClientFactory against a StubServer that serves the sample data on a free port. The core
 * version, revision and proxy are set through static setters, so stop() puts them back to 2.0,
 * revision 0 and no proxy after each test; otherwise a test that changed them would affect the
 * next one. Inbox results are compared as the text of their id lists.
 */
package com.elnenex.blaise.translation.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elnenex.client.HttpProxySettings;
import com.elnenex.client.IncompatibleVersionException;
import com.elnenex.stubs.StubServer;
import com.elnenex.workflow.client.InboxEntry;
import com.elnenex.workflow.client.State;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Making a client, and the agency inbox without paging, against the server replacement.
 */
public class ClientFactoryTest {

	private StubServer server;

	@Before
	public void start() throws Exception {
		// Port 0 lets the stub pick a free port, which url() reads back through getPort().
		server = new StubServer(0, "stubs/sample-data.xml");
	}

	@After
	public void stop() {
		server.stop();
		ClientFactory.setClientCoreVersion("2.0");
		ClientFactory.setClientCoreRevision(0);
		ClientFactory.setProxySettings(null);
	}

	private URL url() throws Exception {
		return new URL("http://localhost:" + server.getPort() + "/");
	}

	private static List<Long> ids(List<InboxEntry> entries) {
		List<Long> ids = new ArrayList<>();
		for (InboxEntry entry : entries) {
			ids.add(entry.getId());
		}
		return ids;
	}

	@Test
	public void createClientDefaultsToTheTranslationWorkflowAndSendsTheVersion() throws Exception {
		// Without a workflow argument the client sees entries 1 to 3, the same set the TRANSLATION
		// client gets for to-translate below.
		assertEquals("[1, 2, 3]", ids(ClientFactory.createClient(url(), "anna", "secret").listInbox()).toString());
		// Version 1.9 is refused as soon as the client is created, and the exception reports the
		// version that was sent.
		ClientFactory.setClientCoreVersion("1.9");
		try {
			ClientFactory.createClient(url(), "anna", "secret");
			fail();
		} catch (IncompatibleVersionException e) {
			assertEquals("1.9", e.getClientCoreVersion());
		}
		ClientFactory.setClientCoreVersion("2.3");
		ClientFactory.setClientCoreRevision(7);
		// Version 2.3 with revision 7 is accepted, and the default workflow lists three states.
		assertEquals(3, ClientFactory.createClient(url(), "anna", "secret").listStates().size());
	}

	@Test
	public void proxySettingsSendTheRequestsThroughTheProxy() throws Exception {
		// The proxy is the stub itself, and the target host cannot be resolved, so the inbox can
		// only be listed if the requests go through the proxy; the stub must count at least three
		// of them.
		ClientFactory.setProxySettings(new HttpProxySettings("localhost", server.getPort(), null, null));
		// Only the proxy knows this host.
		TranslationAgencyClient client = ClientFactory.createClient(new URL("http://translation-agency.invalid/"), "anna", "secret");
		assertEquals("[1, 2, 3]", ids(client.listInbox()).toString());
		assertTrue(server.getProxiedRequests() >= 3);
	}

	@Test
	public void listInboxWithoutPagingIsScopedToTheClientsWorkflow() throws Exception {
		// State filters apply within the client's workflow: to-translate holds entries 1 to 3 and
		// to-review none of them, while a REVIEW client sees only entry 5.
		assertEquals("[1, 2, 3]", ids(ClientFactory.createClient(url(), "anna", "secret", "TRANSLATION").listInbox(new State("to-translate"))).toString());
		assertEquals("[]", ids(ClientFactory.createClient(url(), "anna", "secret", "TRANSLATION").listInbox(new State("to-review"))).toString());
		assertEquals("[5]", ids(ClientFactory.createClient(url(), "anna", "secret", "REVIEW").listInbox()).toString());
	}
}
