package com.elnenex.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Puts Basic authorization on every request, without waiting for the server to ask for it.
 */
public class PreemptiveAuthenticator implements HttpRequestInterceptor {

	private final String authorization;

	/**
	 * Creates new authenticator.
	 * @param username Username.
	 * @param password Password.
	 */
	public PreemptiveAuthenticator(final String username, final String password) {
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void process(final HttpRequest request, final HttpContext context) {
		request.setHeader(HttpHeaders.AUTHORIZATION, this.authorization);
	}
}
