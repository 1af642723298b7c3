/*
 * Checks how the workflow client turns HTTP answers into Java exceptions, using a local JDK
 * HttpServer. Its one handler looks up each request path in a map and replies with the status and
 * body stored there. Each test fills that map through answer before it creates a client, because
 * creating the client already calls the authenticate path. A path with no entry gets status 200
 * and an empty body.
 */
package com.elnenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elnenex.core.service.ObjectNotFoundException;
import com.elnenex.workflow.client.IllegalStateException;
import com.elnenex.workflow.client.Transition;
import com.elnenex.workflow.client.WorkflowRESTServiceClient;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The answers of a service become the client's exceptions: a tiny local HTTP server answers each
 * path with a fixed status and body.
 */
public class RESTServiceClientTest {

	/**
	 * Maps a request path to a two-element array: the HTTP status as an Integer and the response
	 * body as a String. Tests fill it before they make the calls it should answer.
	 */
	private final Map<String, Object[]> answers = new HashMap<>();
	private HttpServer server;
	private URI uri;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port. The port is read back below to build the base
		// URI.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[] {200, ""});
			byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
			exchange.getRequestBody().readAllBytes();
			// A length of -1 tells HttpServer that no body follows. A length of 0 would instead
			// announce a chunked body.
			exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/app/");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void answer(String path, int status, Throwable exception) {
		// Prefixes the service base path, so answer("/claim", ...) covers
		// /app/workflow/service/1_0/claim. A null exception gives an empty body; any other
		// exception is sent as a marshalled RESTServiceException that carries it.
		answers.put("/app/workflow/service/1_0" + path, new Object[] {status, exception == null ? "" : new RESTServiceException(exception).marshal()});
	}

	private WorkflowRESTServiceClient client() throws Exception {
		// The authentication test expects this constructor to throw, so it talks to the server and
		// must come after the answers it is meant to see.
		return new WorkflowRESTServiceClient(uri, "anna", "secret", "2.0", 0, null);
	}

	@Test
	public void preconditionFailedBecomesTheServersTypedException() throws Exception {
		// Status 412 with a marshalled exception is expected to come back as that same exception
		// type and message, when the called method declares it.
		answer("/claim", 412, new ObjectNotFoundException("No entry 7"));
		answer("/7/history", 412, new IllegalStateException("Not yours"));
		answer("/7/move", 412, new IllegalStateException("Not listed by move"));
		WorkflowRESTServiceClient client = client();
		try {
			client.claim(Collections.singleton(7L));
			fail();
		} catch (ObjectNotFoundException e) {
			assertEquals("No entry 7", e.getMessage());
		}
		try {
			client.getHistory(7);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Not yours", e.getMessage());
		}
		// An exception the call does not declare stays a RESTServiceException.
		try {
			client.move(7, new Transition("go", null));
			fail();
		} catch (RESTServiceException e) {
			// The wrapper keeps the class of the exception the server sent, and its message ends
			// with the server's message.
			assertEquals(IllegalStateException.class, e.getExceptionClass());
			assertTrue(e.getMessage(), e.getMessage().endsWith("Not listed by move"));
		}
	}

	@Test
	public void authenticationAnswersBecomeSecurityOrVersionErrors() throws Exception {
		// Answers 401 and 403 have no body, yet the test expects a SecurityException with a
		// different message for each. A 412 carrying a marshalled IncompatibleVersionException is
		// expected to surface as that exception with the server's required version.
		answer("/authenticate", 401, null);
		try {
			client();
			fail();
		} catch (SecurityException e) {
			assertEquals("Authentication", e.getMessage());
		}
		answer("/authenticate", 403, null);
		try {
			client();
			fail();
		} catch (SecurityException e) {
			assertEquals("Autorisation failure", e.getMessage());
		}
		answer("/authenticate", 412, new IncompatibleVersionException("2.0", 0, "3.0", 0));
		try {
			client();
			fail();
		} catch (IncompatibleVersionException e) {
			assertEquals("3.0", e.getRequiredCoreVersion());
		}
	}
}
