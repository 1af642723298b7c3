package com.elnenex.stubs;

import com.elnenex.client.IncompatibleVersionException;
import com.elnenex.client.RESTServiceException;
import com.elnenex.client.ClientPageCommandDetails;
import com.elnenex.core.model.i18n.Locale;
import com.elnenex.core.service.ObjectNotFoundException;
import com.elnenex.core.service.ValidationException;
import com.elnenex.core.service.util.GZip;
import com.elnenex.core.service.util.xml.ListWrapper;
import com.elnenex.core.service.util.xml.MapWrapper;
import com.elnenex.workflow.client.IllegalArgumentException;
import com.elnenex.workflow.client.IllegalStateException;
import com.elnenex.workflow.client.Transition;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.bind.JAXB;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.UploadContext;

/**
 * Replaces the translation agency's server, which is not ours: the workflow and translation REST
 * services over HTTP, doing their work on a {@link StubData} data file. A request whose target is
 * an absolute URI, as sent to an HTTP proxy, is served too, so the server can stand as the proxy of
 * its own services.
 * <p>
 * Start: {@code StubServer PORT DATA_FILE}.
 */
public class StubServer {

	private static final String WORKFLOW_SERVICE = "/workflow/service/1_0/";
	private static final String TRANSLATION_SERVICE = "/translation/service/1_0/";

	private final StubData data;
	private final HttpServer server;
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final AtomicInteger proxiedRequests = new AtomicInteger();

	/**
	 * Starts the server on the port, on all addresses of this machine; 0 takes a free port.
	 */
	public StubServer(int port, String dataPath) throws Exception {
		data = new StubData(dataPath);
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("Server replacement listening on http://localhost:" + server.getPort() + "/ with " + args[1]);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * How many requests came as to a proxy, with an absolute URI.
	 */
	public int getProxiedRequests() {
		return proxiedRequests.get();
	}

	public void stop() {
		server.stop(0);
	}

	/** An answer: status, content type and body. */
	private static class Answer {
		final int status;
		final String type;
		final byte[] body;

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static Answer xml(Object object) {
		StringWriter writer = new StringWriter();
		JAXB.marshal(object, writer);
		return new Answer(200, "text/xml; charset=UTF-8", writer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static final Answer DONE = new Answer(200, "text/plain", new byte[0]);

	private void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			if (exchange.getRequestURI().isAbsolute()) {
				proxiedRequests.incrementAndGet();
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			answer = route(exchange, body);
		} catch (ObjectNotFoundException | IllegalStateException | IllegalArgumentException | ValidationException | IncompatibleVersionException e) {
			answer = new Answer(412, "text/xml; charset=UTF-8", new RESTServiceException(e).marshal().getBytes(StandardCharsets.UTF_8));
		} catch (SecurityException e) {
			answer = new Answer(401, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Not an answer of the services: the request itself is wrong.
			e.printStackTrace();
			answer = new Answer(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", answer.type);
		exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		exchange.getResponseBody().write(answer.body);
		exchange.close();
	}

	private Answer route(HttpExchange exchange, byte[] body) throws Exception {
		String path = exchange.getRequestURI().getPath();
		boolean workflow = path.contains(WORKFLOW_SERVICE);
		String service = workflow ? WORKFLOW_SERVICE : TRANSLATION_SERVICE;
		if (!path.contains(service)) {
			return new Answer(404, "text/plain", ("No service at " + path).getBytes(StandardCharsets.UTF_8));
		}
		List<String> segments = new ArrayList<>();
		for (String segment : path.substring(path.indexOf(service) + service.length()).split("/", -1)) {
			segments.add(URLDecoder.decode(segment, "UTF-8"));
		}
		boolean post = exchange.getRequestMethod().equals("POST");
		if (post && segments.get(0).equals("authenticate")) {
			return authenticate(exchange, body);
		}
		String user = user(exchange);
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		Answer answer = workflow ? workflow(user, post, segments, query, exchange, body) : translation(user, post, segments, exchange, body);
		return answer != null ? answer : new Answer(404, "text/plain", ("No resource at " + path).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Checks the credentials, or the session, and the client's version; then opens a session.
	 */
	private Answer authenticate(HttpExchange exchange, byte[] body) throws Exception {
		String user = user(exchange);
		Map<String, String> parts = parts(exchange, body);
		String version = parts.get("clientCoreVersion");
		if (version != null) {
			int revision = Integer.parseInt(parts.getOrDefault("clientRevision", "0"));
			if (!major(version).equals(major(data.coreVersion)) || revision < data.revision) {
				throw new IncompatibleVersionException(version, revision, data.coreVersion, data.revision);
			}
		}
		String session = session(exchange);
		if (session == null || !user.equals(sessions.get(session))) {
			session = UUID.randomUUID().toString();
			sessions.put(session, user);
		}
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
		return DONE;
	}

	private static String major(String version) {
		return version.split("\\.")[0];
	}

	private static String session(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		for (String header : cookies == null ? new ArrayList<String>() : cookies) {
			for (String cookie : header.split(";")) {
				if (cookie.trim().startsWith("JSESSIONID=")) {
					return cookie.trim().substring("JSESSIONID=".length());
				}
			}
		}
		return null;
	}

	/**
	 * The user of the request: Basic credentials when it has them, else its session.
	 */
	private String user(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			if (credentials.length == 2 && data.checkPassword(credentials[0], credentials[1])) {
				return credentials[0];
			}
			throw new SecurityException("Wrong username or password");
		}
		String session = session(exchange);
		if (session != null && sessions.containsKey(session)) {
			return sessions.get(session);
		}
		throw new SecurityException("Not authenticated");
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> query = new LinkedHashMap<>();
		if (rawQuery != null) {
			for (String parameter : rawQuery.split("&")) {
				String[] nameValue = parameter.split("=", 2);
				query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length == 2 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
		}
		return query;
	}

	private static List<Long> ids(String text) {
		List<Long> ids = new ArrayList<>();
		for (String id : text.split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(Long.parseLong(id.trim()));
			}
		}
		return ids;
	}

	/**
	 * The parts of a multipart body, read with commons-fileupload: the text of each, the bytes of
	 * a file part as ISO-8859-1 text.
	 */
	private static Map<String, String> parts(HttpExchange exchange, byte[] body) throws FileUploadException, IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> parts = new HashMap<>();
		if (contentType == null || !contentType.startsWith("multipart/")) {
			return parts;
		}
		FileItemIterator items = new FileUpload().getItemIterator(new UploadContext() {
			@Override
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			@Override
			public String getContentType() {
				return contentType;
			}

			@Override
			@Deprecated
			public int getContentLength() {
				return body.length;
			}

			@Override
			public long contentLength() {
				return body.length;
			}

			@Override
			public InputStream getInputStream() {
				return new ByteArrayInputStream(body);
			}
		});
		while (items.hasNext()) {
			FileItemStream item = items.next();
			try (InputStream stream = item.openStream()) {
				parts.put(item.getFieldName(), new String(stream.readAllBytes(), item.isFormField() ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private Answer workflow(String user, boolean post, List<String> segments, Map<String, String> query, HttpExchange exchange, byte[] body)
			throws Exception {
		String first = segments.get(0);
		int size = segments.size();
		if (!post) {
			if (first.equals("count")) {
				return xml(new ClientPageCommandDetails(data.inbox(user, null, null, null, null, query, false).size()));
			} else if (first.equals("inbox") && size <= 2) {
				return xml(new ListWrapper(data.inbox(user, null, size == 2 ? segments.get(1) : null, null, null, query, true)));
			} else if (first.equals("inbox-by-workflow") && size >= 2 && size <= 4) {
				String state = size >= 3 && !segments.get(2).equals("null") ? segments.get(2) : null;
				return xml(new ListWrapper(data.inbox(user, segments.get(1), state, size == 4 ? ids(segments.get(3)) : null, null, query, true)));
			} else if (first.equals("inbox-except") && size == 3) {
				List<Long> except = ids(segments.get(2));
				List<Object> entries = new ArrayList<>(data.inbox(user, segments.get(1), null, null, null, query, true));
				entries.removeIf(entry -> except.contains(((com.elnenex.workflow.client.InboxEntry) entry).getId()));
				return xml(new ListWrapper(entries));
			} else if (first.equals("inbox-removed") && size == 3) {
				return xml(new ListWrapper(data.removed(user, segments.get(1), ids(segments.get(2)))));
			} else if (first.equals("references") && size == 4 && segments.get(1).equals("count")) {
				return xml(new ClientPageCommandDetails(data.inbox(user, segments.get(2), null, null, Long.valueOf(segments.get(3)), query, false).size()));
			} else if (first.equals("references") && size == 3) {
				return xml(new ListWrapper(data.inbox(user, segments.get(1), null, null, Long.valueOf(segments.get(2)), query, true)));
			} else if (first.equals("states") && size <= 2) {
				return xml(new ListWrapper(data.states(size == 2 ? segments.get(1) : null)));
			} else if (first.equals("transitions-from-list")) {
				Map<String, List<Transition>> transitions = new LinkedHashMap<>();
				for (String workflowState : query.getOrDefault("workflowStates", "").split(",")) {
					if (!workflowState.isEmpty()) {
						String[] pair = workflowState.split("-", 2);
						transitions.put(workflowState, data.transitions(pair[0], pair[1]));
					}
				}
				return xml(new MapWrapper(transitions));
			} else if (size == 3 && segments.get(2).equals("transitions")) {
				return xml(new ListWrapper(data.transitions(first, segments.get(1))));
			} else if (size == 2 && segments.get(1).equals("history")) {
				return xml(new ListWrapper(data.history(Long.parseLong(first))));
			} else if (size == 2 && segments.get(1).equals("attachments")) {
				return xml(new ListWrapper(data.attachments(Long.parseLong(first))));
			} else if (size == 3 && segments.get(1).equals("attachment")) {
				return xml(data.attachment(Long.parseLong(first), Long.parseLong(segments.get(2))));
			}
		} else if (first.equals("claim")) {
			data.claim(user, ids(new String(body, StandardCharsets.UTF_8)));
			return DONE;
		} else if (size == 2 && segments.get(1).equals("move")) {
			data.move(user, Long.parseLong(first), JAXB.unmarshal(new ByteArrayInputStream(body), Transition.class));
			return DONE;
		} else if (size == 2 && segments.get(1).equals("attachment")) {
			Map<String, String> parts = parts(exchange, body);
			data.attach(user, Long.parseLong(first), parts.get("attachments[0].filename"), parts.get("attachments[0].description"),
					GZip.decompress(parts.get("attachments[0].bytes").getBytes(StandardCharsets.ISO_8859_1)));
			return DONE;
		}
		return null;
	}

	private Answer translation(String user, boolean post, List<String> segments, HttpExchange exchange, byte[] body) throws Exception {
		String first = segments.get(0);
		if (first.equals("xliff") && segments.size() == 2) {
			long id = Long.parseLong(segments.get(1));
			if (!post) {
				return new Answer(200, "application/x-gzip", GZip.compress(data.xliff(user, id).getBytes(StandardCharsets.UTF_8)));
			}
			String content;
			try {
				content = new String(GZip.decompress(body), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new ValidationException("Not gzipped: " + e.getMessage());
			}
			data.upload(user, id, content);
			return DONE;
		} else if (post && first.equals("statistics")) {
			return xml(new MapWrapper(data.statistics(ids(new String(body, StandardCharsets.UTF_8)))));
		} else if (post && first.equals("type-usages")) {
			return xml(new MapWrapper(data.typeUsages(ids(new String(body, StandardCharsets.UTF_8)))));
		} else if (post && first.equals("matches") && segments.size() == 2) {
			return xml(new ListWrapper(data.matches(Locale.valueOf(segments.get(1)), parts(exchange, body).get("sentence"))));
		}
		return null;
	}
}
