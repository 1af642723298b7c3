package com.elnenex.core.service.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

/**
 * Utility class for URIs
 */
public final class URIs {

	private URIs() {
		// do nothing
	}

	/**
	 * Resolves a path against the application URI. Each name and value of the path's query is
	 * URL-encoded, e.g. "inbox?filter[a.b]=x y" gives ".../inbox?filter%5Ba.b%5D=x+y".
	 *
	 * @param path path, with or without a query
	 * @param applicationURI URI of the application, without a trailing slash
	 * @return the resolved URI
	 */
	public static URI resolve(String path, URI applicationURI) throws UnsupportedEncodingException {
		int queryStart = path.indexOf('?');
		StringBuilder uri = new StringBuilder(applicationURI.toString()).append('/');
		if (queryStart == -1) {
			return URI.create(uri.append(path).toString());
		}
		uri.append(path, 0, queryStart).append('?');
		String separator = "";
		for (String parameter : path.substring(queryStart + 1).split("&")) {
			int valueStart = parameter.indexOf('=');
			uri.append(separator);
			if (valueStart == -1) {
				uri.append(URLEncoder.encode(parameter, "UTF-8"));
			} else {
				uri.append(URLEncoder.encode(parameter.substring(0, valueStart), "UTF-8")).append('=')
						.append(URLEncoder.encode(parameter.substring(valueStart + 1), "UTF-8"));
			}
			separator = "&";
		}
		return URI.create(uri.toString());
	}
}
