package com.elnenex.client;

import com.elnenex.core.model.util.Strings;
import com.elnenex.core.service.util.URIs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collection;
import java.util.zip.GZIPInputStream;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Base class for implementing a client for our RESTful services.
 */
public abstract class RESTServiceClient {

	private final URI applicationURI;
	private final String servicePath;
	private final CloseableHttpClient client;
	private String sessionId;

	/**
	 * Creates a new client.
	 * @param applicationURI URI of the application.
	 * @param servicePath Path of the service.
	 * @param username Username for authentication.
	 * @param password Password for authentication.
	 * @param clientCoreVersion Version of the core used. 
	 * @param clientRevision Client revision.
	 * @param proxySettings Proxy settings or null when not using proxy.
	 * @throws IOException In case of I/O errors.
	 * @throws SecurityException In case of security errors.
	 * @throws IncompatibleVersionException In case of mismatched client
	 */
	protected RESTServiceClient(final URI applicationURI, final String servicePath, final String username, final String password, final String clientCoreVersion, final int clientRevision, final HttpProxySettings proxySettings) throws IOException, SecurityException, IncompatibleVersionException {
		// No session id, so no cookie is sent and requests rely on the given credentials.
		this(applicationURI, servicePath, username,  password, null, clientCoreVersion, clientRevision, proxySettings);
	}

	/**
	 * Creates a new client.
	 * @param applicationURI URI of the application.
	 * @param servicePath Path of the service.
	 * @param sessionId Id of an existing session.
	 * @param clientCoreVersion Version of the core used. 
	 * @param clientRevision Client revision.
	 * @param proxySettings Proxy settings or null when not using proxy.
	 * @throws IOException In case of I/O errors.
	 * @throws SecurityException In case of security errors.
	 * @throws IncompatibleVersionException In case of mismatched client
	 */
	protected RESTServiceClient(final URI applicationURI, final String servicePath, final String sessionId, final String clientCoreVersion, final int clientRevision, final HttpProxySettings proxySettings) throws IOException, SecurityException, IncompatibleVersionException {
		// With null credentials no authentication interceptor is installed, and the username part
		// is left out of the authentication POST.
		this(applicationURI, servicePath, null,  null, sessionId, clientCoreVersion, clientRevision, proxySettings);
	}

	/**
	 * Creates a new client.
	 * @param applicationURI URI of the application.
	 * @param servicePath Path of the service.
	 * @param username Name of the user.
	 * @param password Password for authentication.
	 * @param sessionId Existing session id.
	 * @param clientCoreVersion Version of the core used. 
	 * @param clientRevision Client revision.
	 * @param proxySettings Proxy settings or null when not using proxy.
	 * @throws IOException In case of I/O errors.
	 * @throws SecurityException In case of security errors.
	 * @throws IncompatibleVersionException In case of mismatched client
	 */
	protected RESTServiceClient(final URI applicationURI, final String servicePath, final String username, final String password, final String sessionId, final String clientCoreVersion, final int clientRevision, final HttpProxySettings proxySettings) throws IOException, SecurityException, IncompatibleVersionException {
		this.applicationURI = getNormalisedURI(applicationURI);
		this.servicePath = servicePath;
		this.sessionId = sessionId;
		final HttpClientBuilder builder = HttpClientBuilder.create();
		// Credentials are attached only when both are given. The session-id constructor passes
		// nulls, so its requests rely on the cookie alone.
		if((username != null) && (password != null)) {
			builder.addInterceptorFirst(new PreemptiveAuthenticator(username, password));
		}
		if(proxySettings != null) {
			// Proxy credentials are scoped to the proxy's own host and port, and are set only when
			// both username and password exist.
			builder.setProxy(new HttpHost(proxySettings.getHost(), proxySettings.getPort()));
			if((proxySettings.getUsername() != null) && (proxySettings.getPassword() != null)) {
				final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				final Credentials proxyCredentials = new UsernamePasswordCredentials(proxySettings.getUsername(), proxySettings.getPassword());  
				credentialsProvider.setCredentials(new AuthScope(proxySettings.getHost(), proxySettings.getPort()), proxyCredentials);
				builder.setDefaultCredentialsProvider(credentialsProvider);
			}
		}
		this.client = builder.build();
		// Authentication runs inside the constructor, after the client is built, so creating an
		// instance already performs a POST. A version mismatch reported by the service surfaces
		// here as IncompatibleVersionException. No content is expected back, only a successful
		// status.
		this.executePostRequest("/authenticate", authenticationToEntity(username, clientCoreVersion, clientRevision), void.class, IncompatibleVersionException.class);
	}

	/**
	 * Executes a GET request.
	 * @param <R> Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @param path Path of the resource.
	 * @param returnedClass Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response; void must be used if no content is expected from the request.
	 * @return Returned data or null when returnedClass equals void or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @throws SecurityException In case of a security error, such as wrong authentication, unauthorised access or proxy authentication error.
	 * @throws RESTServiceException In case of error, not related to a security problem.
	 * @throws IOException In case of I/O errors.
	 */
	protected <R> R executeGetRequest(final String path, final Class<R> returnedClass) throws SecurityException, RESTServiceException, IOException {
		final HttpGet request = new HttpGet(this.resolvePath(path));
		// Raw stream requests, including GZIPInputStream, do not ask for XML.
		if(!InputStream.class.isAssignableFrom(returnedClass)) {
			request.setHeader("Accept", "text/xml");
		}
		return this.executeRequest(request, returnedClass);
	}

	/**
	 * Executes a GET request.
	 * @param <R> Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @param <E> Exception class that may be thrown.
	 * @param path Path of the resource.
	 * @param returnedClass Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response; void must be used if no content is expected from the request.
	 * @param exceptionClass Class representing the exception to be thrown.
	 * @return Returned data or null when returnedClass equals void or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @throws E In case of a custom application error.
	 * @throws SecurityException In case of a security error, such as wrong authentication, unauthorised access or proxy authentication error.
	 * @throws RESTServiceException In case of error, not related to a security problem.
	 * @throws IOException In case of I/O errors.
	 */
	protected <R, E extends Throwable> R executeGetRequest(final String path, final Class<R> returnedClass, final Class<E> exceptionClass) throws E, SecurityException, RESTServiceException, IOException {
		try {
			return this.executeGetRequest(path, returnedClass);
		}
		catch(final RESTServiceException e) {
			// Only the listed class is converted; any other service error is rethrown unchanged.
			throwExceptionIfClassMatches(e, exceptionClass);
			throw e;
		}
	}

	/**
	 * Executes a GET request.
	 * @param <R> Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @param <E1> First exception class that may be thrown.
	 * @param <E2> Second exception class that may be thrown.
	 * @param path Path of the resource.
	 * @param returnedClass Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response; void must be used if no content is expected from the request.
	 * @param exception1Class First exception class that may be thrown.
	 * @param exception2Class Second exception class that may be thrown.
	 * @return Returned data or null when returnedClass equals void or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @throws E1 In case of a custom application error.
	 * @throws E2 In case of a custom application error.
	 * @throws SecurityException In case of a security error, such as wrong authentication, unauthorised access or proxy authentication error.
	 * @throws RESTServiceException In case of error, not related to a security problem.
	 * @throws IOException In case of I/O errors.
	 */
	protected <R, E1 extends Throwable, E2 extends Throwable> R executeGetRequest(final String path, final Class<R> returnedClass, final Class<E1> exception1Class, final Class<E2> exception2Class) throws E1, E2, SecurityException, RESTServiceException, IOException {
		try {
			return this.executeGetRequest(path, returnedClass);
		}
		catch(final RESTServiceException e) {
			// Classes are tried in the order given, and the first exact match is thrown.
			throwExceptionIfClassMatches(e, exception1Class);
			throwExceptionIfClassMatches(e, exception2Class);
			throw e;
		}
	}

	/**
	 * Executes a GET request.
	 * @param <R> Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @param <E1> First exception class that may be thrown.
	 * @param <E2> Second exception class that may be thrown.
	 * @param <E3> Third exception class that may be thrown.
	 * @param path Path of the resource.
	 * @param returnedClass Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response; void must be used if no content is expected from the request.
	 * @param exception1Class First exception class that may be thrown.
	 * @param exception2Class Second exception class that may be thrown.
	 * @param exception3Class Third exception class that may be thrown.
	 * @return Returned data or null when returnedClass equals void or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @throws E1 In case of a custom application error.
	 * @throws E2 In case of a custom application error.
	 * @throws E3 In case of a custom application error.
	 * @throws SecurityException In case of a security error, such as wrong authentication, unauthorised access or proxy authentication error.
	 * @throws RESTServiceException In case of error, not related to a security problem.
	 * @throws IOException In case of I/O errors.
	 */
	protected <R, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> R executeGetRequest(final String path, final Class<R> returnedClass, final Class<E1> exception1Class, final Class<E2> exception2Class, final Class<E3> exception3Class) throws E1, E2, E3, SecurityException, RESTServiceException, IOException {
		try {
			return this.executeGetRequest(path, returnedClass);
		}
		catch(final RESTServiceException e) {
			throwExceptionIfClassMatches(e, exception1Class);
			throwExceptionIfClassMatches(e, exception2Class);
			throwExceptionIfClassMatches(e, exception3Class);
			throw e;
		}
	}

	/**
	 * Executes a GET request.
	 * @param <R> Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @param <E1> First exception class that may be thrown.
	 * @param <E2> Second exception class that may be thrown.
	 * @param <E3> Third exception class that may be thrown.
	 * @param <E4> Fourth exception class that may be thrown.
	 * @param path Path of the resource.
	 * @param returnedClass Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response; void must be used if no content is expected from the request.
	 * @param exception1Class First exception class that may be thrown.
	 * @param exception2Class Second exception class that may be thrown.
	 * @param exception3Class Third exception class that may be thrown.
	 * @param exception4Class Fourth exception class that may be thrown.
	 * @return Returned data or null when returnedClass equals void or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @throws E1 In case of a custom application error.
	 * @throws E2 In case of a custom application error.
	 * @throws E3 In case of a custom application error.
	 * @throws E4 In case of a custom application error.
	 * @throws SecurityException In case of a security error, such as wrong authentication, unauthorised access or proxy authentication error.
	 * @throws RESTServiceException In case of error, not related to a security problem.
	 * @throws IOException In case of I/O errors.
	 */
	protected <R, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable> R executeGetRequest(final String path, final Class<R> returnedClass, final Class<E1> exception1Class, final Class<E2> exception2Class, final Class<E3> exception3Class, final Class<E4> exception4Class) throws E1, E2, E3, E4, SecurityException, RESTServiceException, IOException {
		try {
			return this.executeGetRequest(path, returnedClass);
		}
		catch(final RESTServiceException e) {
			throwExceptionIfClassMatches(e, exception1Class);
			throwExceptionIfClassMatches(e, exception2Class);
			throwExceptionIfClassMatches(e, exception3Class);
			throwExceptionIfClassMatches(e, exception4Class);
			throw e;
		}
	}

	/**
	 * Executes a POST request.
	 * @param <R> Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @param path Path of the resource.
	 * @param entity Entity to be sent.
	 * @param returnedClass Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response; void must be used if no content is expected from the request.
	 * @return Returned data or null when returnedClass equals void or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @throws SecurityException In case of a security error, such as wrong authentication, unauthorised access or proxy authentication error.
	 * @throws RESTServiceException In case of error, not related to a security problem.
	 * @throws IOException In case of I/O errors.
	 */
	protected <R> R executePostRequest(final String path, final HttpEntity entity, final Class<R> returnedClass) throws SecurityException, RESTServiceException, IOException {
		final HttpPost request = new HttpPost(this.resolvePath(path));
		if(!InputStream.class.isAssignableFrom(returnedClass)) {
			request.setHeader("Accept", "text/xml");
		}
		//Set content type automatically for string entities
		if(entity instanceof StringEntity) {
			request.setHeader("Content-type", "text/xml");
		}
		// Other entity types keep whatever content type they carry themselves.
		request.setEntity(entity);
		return this.executeRequest(request, returnedClass);
	}

	/**
	 * Executes a POST request.
	 * @param <R> Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @param <E> Exception class that may be thrown.
	 * @param path Path of the resource.
	 * @param entity Entity to be sent.
	 * @param returnedClass Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response; void must be used if no content is expected from the request.
	 * @param exceptionClass Class representing the exception to be thrown.
	 * @return Returned data or null when returnedClass equals void or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @throws E In case of a custom application error.
	 * @throws SecurityException In case of a security error, such as wrong authentication, unauthorised access or proxy authentication error.
	 * @throws RESTServiceException In case of error, not related to a security problem.
	 * @throws IOException In case of I/O errors.
	 */
	protected <R, E extends Throwable> R executePostRequest(final String path, final HttpEntity entity, final Class<R> returnedClass, final Class<E> exceptionClass) throws E, SecurityException, RESTServiceException, IOException {
		try {
			return this.executePostRequest(path, entity, returnedClass);
		}
		catch(final RESTServiceException e) {
			// Only the listed class is converted; any other service error is rethrown unchanged.
			throwExceptionIfClassMatches(e, exceptionClass);
			throw e;
		}
	}

	/**
	 * Executes a POST request.
	 * @param <R> Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @param <E1> First exception class that may be thrown.
	 * @param <E2> Second exception class that may be thrown.
	 * @param path Path of the resource.
	 * @param entity Entity to be sent.
	 * @param returnedClass Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response; void must be used if no content is expected from the request.
	 * @param exception1Class First exception class that may be thrown.
	 * @param exception2Class Second exception class that may be thrown.
	 * @return Returned data or null when returnedClass equals void or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @throws E1 In case of a custom application error.
	 * @throws E2 In case of a custom application error.
	 * @throws SecurityException In case of a security error, such as wrong authentication, unauthorised access or proxy authentication error.
	 * @throws RESTServiceException In case of error, not related to a security problem.
	 * @throws IOException In case of I/O errors.
	 */
	protected <R, E1 extends Throwable, E2 extends Throwable> R executePostRequest(final String path, final HttpEntity entity, final Class<R> returnedClass, final Class<E1> exception1Class, final Class<E2> exception2Class) throws E1, E2, SecurityException, RESTServiceException, IOException {
		try {
			return this.executePostRequest(path, entity, returnedClass);
		}
		catch(final RESTServiceException e) {
			// Classes are tried in the order given, and the first exact match is thrown.
			throwExceptionIfClassMatches(e, exception1Class);
			throwExceptionIfClassMatches(e, exception2Class);
			throw e;
		}
	}

	/**
	 * Executes a POST request.
	 * @param <R> Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @param <E1> First exception class that may be thrown.
	 * @param <E2> Second exception class that may be thrown.
	 * @param <E3> Third exception class that may be thrown.
	 * @param path Path of the resource.
	 * @param entity Entity to be sent.
	 * @param returnedClass Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response; void must be used if no content is expected from the request.
	 * @param exception1Class First exception class that may be thrown.
	 * @param exception2Class Second exception class that may be thrown.
	 * @param exception3Class Third exception class that may be thrown.
	 * @return Returned data or null when returnedClass equals void or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @throws E1 In case of a custom application error.
	 * @throws E2 In case of a custom application error.
	 * @throws E3 In case of a custom application error.
	 * @throws SecurityException In case of a security error, such as wrong authentication, unauthorised access or proxy authentication error.
	 * @throws RESTServiceException In case of error, not related to a security problem.
	 * @throws IOException In case of I/O errors.
	 */
	protected <R, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> R executePostRequest(final String path, final HttpEntity entity, final Class<R> returnedClass, final Class<E1> exception1Class, final Class<E2> exception2Class, final Class<E3> exception3Class) throws E1, E2, E3, SecurityException, RESTServiceException, IOException {
		try {
			return this.executePostRequest(path, entity, returnedClass);
		}
		catch(final RESTServiceException e) {
			throwExceptionIfClassMatches(e, exception1Class);
			throwExceptionIfClassMatches(e, exception2Class);
			throwExceptionIfClassMatches(e, exception3Class);
			throw e;
		}
	}

	/**
	 * Executes a POST request.
	 * @param <R> Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @param <E1> First exception class that may be thrown.
	 * @param <E2> Second exception class that may be thrown.
	 * @param <E3> Third exception class that may be thrown.
	 * @param <E4> Fourth exception class that may be thrown.
	 * @param path Path of the resource.
	 * @param entity Entity to be sent.
	 * @param returnedClass Class object representing the returned data or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response; void must be used if no content is expected from the request.
	 * @param exception1Class First exception class that may be thrown.
	 * @param exception2Class Second exception class that may be thrown.
	 * @param exception3Class Third exception class that may be thrown.
	 * @param exception4Class Fourth exception class that may be thrown.
	 * @return Returned data or null when returnedClass equals void or InputStream in case of an uncompressed response or GZIPInputStream in case of a compressed response.
	 * @throws E1 In case of a custom application error.
	 * @throws E2 In case of a custom application error.
	 * @throws E3 In case of a custom application error.
	 * @throws E4 In case of a custom application error.
	 * @throws SecurityException In case of a security error, such as wrong authentication, unauthorised access or proxy authentication error.
	 * @throws RESTServiceException In case of error, not related to a security problem.
	 * @throws IOException In case of I/O errors.
	 */
	protected <R, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable> R executePostRequest(final String path, final HttpEntity entity, final Class<R> returnedClass, final Class<E1> exception1Class, final Class<E2> exception2Class, final Class<E3> exception3Class, final Class<E4> exception4Class) throws E1, E2, E3, E4, SecurityException, RESTServiceException, IOException {
		try {
			return this.executePostRequest(path, entity, returnedClass);
		}
		catch(final RESTServiceException e) {
			throwExceptionIfClassMatches(e, exception1Class);
			throwExceptionIfClassMatches(e, exception2Class);
			throwExceptionIfClassMatches(e, exception3Class);
			throwExceptionIfClassMatches(e, exception4Class);
			throw e;
		}
	}

	private static URI getNormalisedURI(final URI uri) {
		return uri.toString().endsWith("/") ? URI.create(uri.toString().substring(0, uri.toString().length()-1)) : uri;
	}

	private URI resolvePath(final String path) throws UnsupportedEncodingException {
		// The path is appended to servicePath with no separator, so callers supply the leading
		// slash, as "/authenticate" does.
		return URIs.resolve(this.servicePath + path, this.applicationURI);
	}

	private <R> R executeRequest(final HttpUriRequest request, final Class<R> returnedClass) throws SecurityException, RESTServiceException, IOException {
		if(this.sessionId != null) {
			// The session is carried by cookie on every request while sessionId is non-null,
			// whatever credentials are configured.
			request.setHeader("Cookie", "JSESSIONID="+this.sessionId);
		}
		final CloseableHttpResponse response = this.client.execute(request);
		// void.class means the body is ignored and only the status is checked.
		final boolean responseContentExpected = returnedClass.equals(void.class) == false;
		try {
			validateReponse(response, responseContentExpected);
			R returned = null;
			if(responseContentExpected) {
				// Compared by exact class: only InputStream and GZIPInputStream yield a stream,
				// and every other class is unmarshalled from the XML body.
				if(returnedClass == InputStream.class) {
					// The caller owns this stream. The entity is not consumed here, so the
					// connection stays held until the stream is read to the end or closed.
					returned = returnedClass.cast(response.getEntity().getContent());
				}
				else if(returnedClass == GZIPInputStream.class) {
					// GZIPInputStream reads the gzip header while being constructed, so a body
					// that is not gzip fails here with an IOException, and the entity is consumed
					// in the catch below.
					returned = returnedClass.cast(new GZIPInputStream(response.getEntity().getContent()));
				}
				else {
					returned = JAXB.unmarshal(response.getEntity().getContent(), returnedClass);
					// Drains whatever JAXB left unread so the connection can be reused.
					EntityUtils.consume(response.getEntity());
				}
			}
			else {
				EntityUtils.consume(response.getEntity());
			}
			return returned;
		}
		catch(SecurityException | RESTServiceException | IOException | DataBindingException e) {
			// Releases the connection before rethrowing, including after a failed status check, a
			// bad gzip header or a body that cannot be unmarshalled.
			EntityUtils.consume(response.getEntity());
			throw e;
		}
	}

	private static void validateReponse(final HttpResponse response, final boolean responseContentExpected) throws SecurityException, RESTServiceException, IOException {
		final int statusCode = response.getStatusLine().getStatusCode();
		// 401 and 403 both become SecurityException, and the message tells which of the two
		// occurred.
		if((statusCode == HttpStatus.SC_UNAUTHORIZED) || (statusCode == HttpStatus.SC_FORBIDDEN)) {
			throw new SecurityException(statusCode == HttpStatus.SC_UNAUTHORIZED ? "Authentication" : "Autorisation failure");
		}
		else if(statusCode == HttpStatus.SC_PRECONDITION_FAILED) {
			throw RESTServiceException.unmarshal(EntityUtils.toString(response.getEntity()));		
		}
		else if((statusCode != HttpStatus.SC_OK) && (statusCode != HttpStatus.SC_MOVED_TEMPORARILY)) {
			throw new IOException("Unexpected response status: "+statusCode+"\n"+EntityUtils.toString(response.getEntity()));
		}
		else if(responseContentExpected && (response.getEntity() == null)) {
			throw new IOException("Unexpected empty response");
		}
	}

	private static <ExceptionType extends Throwable> void throwExceptionIfClassMatches(
			final RESTServiceException serviceException, 
			final Class<ExceptionType> exceptionClass) throws ExceptionType {
		// Classes must match exactly, so a subclass of the requested class is not thrown. With no
		// match this returns, and the caller tries the next class or rethrows the original.
		if(serviceException.getExceptionClass() == exceptionClass) {
			final ExceptionType exception = serviceException.getException(exceptionClass);
			// Typed as ExceptionType so callers can name checked application exceptions in their
			// own throws clause.
			throw exception;
		}
	}

	private static HttpEntity authenticationToEntity(final String username, final String clientCoreVersion, final int clientRevision) throws IOException {
		final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// A null value leaves its part out. The revision is sent only together with the core
		// version.
		if(username != null) {
			builder.addPart("username", new StringBody(username, ContentType.DEFAULT_TEXT));
		}
		if(clientCoreVersion != null) {
			builder.addPart("clientCoreVersion", new StringBody(clientCoreVersion, ContentType.DEFAULT_TEXT));
			builder.addPart("clientRevision", new StringBody(Integer.toString(clientRevision), ContentType.DEFAULT_TEXT));
		}
		// This is not a StringEntity, so the POST keeps the multipart content type instead of
		// text/xml.
		return builder.build();
	}

	/**
	 * Joins the ids with commas and no trailing comma, for example [3, 7, 12] gives "3,7,12". An
	 * empty collection gives an empty body.
	 */
	public static HttpEntity idsToEntity(Collection<Long> ids) throws IOException {
		return new StringEntity(Strings.asCommaSeparated(ids));
	}
}
