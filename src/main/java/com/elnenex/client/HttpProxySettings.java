package com.elnenex.client;

/**
 * Settings of the HTTP proxy that the clients go through.
 */
public class HttpProxySettings {

	private final String host;
	private final int port;
	private final String username;
	private final String password;

	/**
	 * Creates new settings.
	 * @param host Host of the proxy.
	 * @param port Port of the proxy.
	 * @param username Username for the proxy, or null when it needs none.
	 * @param password Password for the proxy, or null when it needs none.
	 */
	public HttpProxySettings(final String host, final int port, final String username, final String password) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}
}
