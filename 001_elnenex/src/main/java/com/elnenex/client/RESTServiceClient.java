package com.elnenex.client;

import com.elnenex.core.service.util.URIs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collection;
import java.util.zip.GZIPInputStream;

import javax.xml.bind.JAXB;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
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
 * Abstract base for REST clients. Every request goes to applicationURI + servicePath + path.
 * Constructing an instance authenticates against the server at once, so a constructor that returns
 * means the server accepted the client.
 */
public abstract class RESTServiceClient {

    private final URI applicationURI;
    private final String servicePath;
    private final CloseableHttpClient client;
    /**
     * When non-null, this is sent verbatim as the Cookie header on every request.
     */
    private String cookies;

    protected RESTServiceClient(URI applicationURI, String servicePath, String username, String password,
            String clientCoreVersion, int clientRevision, HttpProxySettings proxySettings)
            throws IOException, SecurityException, IncompatibleVersionException {
        // This is the credentials path, with no cookies.
        this(applicationURI, servicePath, username, password, null,
                clientCoreVersion, clientRevision, proxySettings);
    }

    protected RESTServiceClient(URI applicationURI, String servicePath, String cookies,
            String clientCoreVersion, int clientRevision, HttpProxySettings proxySettings)
            throws IOException, SecurityException, IncompatibleVersionException {
        // This is the cookie path, with no username or password.
        this(applicationURI, servicePath, null, null, cookies,
                clientCoreVersion, clientRevision, proxySettings);
    }

    protected RESTServiceClient(URI applicationURI, String servicePath, String username, String password,
            String cookies, String clientCoreVersion, int clientRevision, HttpProxySettings proxySettings)
            throws IOException, SecurityException, IncompatibleVersionException {

        this.applicationURI = getNormalisedURI(applicationURI);
        this.servicePath = servicePath;

        this.cookies = cookies;

        final HttpClientBuilder builder = HttpClientBuilder.create();

        // Preemptive authentication is added only when both values are set. The cookie constructor
        // passes nulls, so it relies on the Cookie header alone.
        if (username != null && password != null) {
            // enable preemptive authentication
            builder.addInterceptorFirst(new PreemptiveAuthenticator(username, password));
        }

        if (proxySettings != null) {
            builder.setProxy(new HttpHost(proxySettings.getHost(), proxySettings.getPort()));

            // Proxy credentials are scoped to the proxy host and port, so they are not offered to
            // the application server.
            if (proxySettings.getUsername() != null && proxySettings.getPassword() != null) {
                final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                final Credentials proxyCredentials = new UsernamePasswordCredentials(proxySettings.getUsername(), proxySettings.getPassword());
                credentialsProvider.setCredentials(new AuthScope(proxySettings.getHost(), proxySettings.getPort()), proxyCredentials);

                builder.setDefaultCredentialsProvider(credentialsProvider);
            }
        }

        this.client = builder.build();

        // This must run after the client is built, because executeRequest uses it. void.class
        // means no response body is read. A server-reported IncompatibleVersionException is
        // rethrown as that type, and a 401 or 403 becomes a SecurityException, so construction
        // fails.
        executePostRequest(
                "/authenticate",
                authenticationToEntity(username, clientCoreVersion, clientRevision),
                void.class,
                IncompatibleVersionException.class);
    }

    protected <R> R executeGetRequest(String path, Class<R> returnedClass)
            throws SecurityException, RESTServiceException, IOException {

        final HttpGet request = new HttpGet(resolvePath(path));

        // Stream results skip the XML Accept header, since they are not unmarshalled.
        if (!InputStream.class.isAssignableFrom(returnedClass)) {
            request.setHeader("Accept", "text/xml");
        }

        return executeRequest(request, returnedClass);
    }

    /**
     * These overloads let callers declare up to four checked exception types the server may
     * report. The first matching class is thrown, and anything unmatched stays a
     * RESTServiceException.
     */
    protected <R, E extends Throwable> R executeGetRequest(String path, Class<R> returnedClass, Class<E> exceptionClass)
            throws E, SecurityException, RESTServiceException, IOException {
        try {
            return executeGetRequest(path, returnedClass);
        } catch (RESTServiceException serviceException) {
            throwExceptionIfClassMatches(serviceException, exceptionClass);
            throw serviceException;
        }
    }

    protected <R, E1 extends Throwable, E2 extends Throwable> R executeGetRequest(
            String path, Class<R> returnedClass, Class<E1> exception1Class, Class<E2> exception2Class)
            throws E1, E2, SecurityException, RESTServiceException, IOException {
        try {
            return executeGetRequest(path, returnedClass);
        } catch (RESTServiceException serviceException) {
            throwExceptionIfClassMatches(serviceException, exception1Class);
            throwExceptionIfClassMatches(serviceException, exception2Class);
            throw serviceException;
        }
    }

    protected <R, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> R executeGetRequest(
            String path, Class<R> returnedClass, Class<E1> exception1Class, Class<E2> exception2Class,
            Class<E3> exception3Class)
            throws E1, E2, E3, SecurityException, RESTServiceException, IOException {
        try {
            return executeGetRequest(path, returnedClass);
        } catch (RESTServiceException serviceException) {
            throwExceptionIfClassMatches(serviceException, exception1Class);
            throwExceptionIfClassMatches(serviceException, exception2Class);
            throwExceptionIfClassMatches(serviceException, exception3Class);
            throw serviceException;
        }
    }

    protected <R, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable> R
    executeGetRequest(
            String path, Class<R> returnedClass, Class<E1> exception1Class, Class<E2> exception2Class,
            Class<E3> exception3Class, Class<E4> exception4Class)
            throws E1, E2, E3, E4, SecurityException, RESTServiceException, IOException {
        try {
            return executeGetRequest(path, returnedClass);
        } catch (RESTServiceException serviceException) {
            throwExceptionIfClassMatches(serviceException, exception1Class);
            throwExceptionIfClassMatches(serviceException, exception2Class);
            throwExceptionIfClassMatches(serviceException, exception3Class);
            throwExceptionIfClassMatches(serviceException, exception4Class);
            throw serviceException;
        }
    }

    protected <R> R executePostRequest(String path, HttpEntity entity, Class<R> returnedClass)
            throws SecurityException, RESTServiceException, IOException {

        final HttpPost request = new HttpPost(resolvePath(path));

        if (!InputStream.class.isAssignableFrom(returnedClass)) {
            request.setHeader("Accept", "text/xml");
        }

        // Only string bodies are marked as XML. Multipart entities such as the authentication form
        // keep their own content type.
        if (entity instanceof StringEntity) {
            request.setHeader("Content-type", "text/xml");
        }

        request.setEntity(entity);

        return executeRequest(request, returnedClass);
    }

    protected <R, E extends Throwable> R executePostRequest(String path, HttpEntity entity, Class<R> returnedClass, Class<E> exceptionClass)
            throws E, SecurityException, RESTServiceException, IOException {
        try {
            return executePostRequest(path, entity, returnedClass);

        } catch (RESTServiceException serviceException) {
            throwExceptionIfClassMatches(serviceException, exceptionClass);
            throw serviceException;
        }
    }

    protected <R, E1 extends Throwable, E2 extends Throwable> R executePostRequest(
            String path, HttpEntity entity, Class<R> returnedClass, Class<E1> exception1Class, Class<E2> exception2Class)
            throws E1, E2, SecurityException, RESTServiceException, IOException {
        try {
            return executePostRequest(path, entity, returnedClass);
        } catch (RESTServiceException serviceException) {
            throwExceptionIfClassMatches(serviceException, exception1Class);
            throwExceptionIfClassMatches(serviceException, exception2Class);
            throw serviceException;
        }
    }

    protected <R, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> R executePostRequest(
            String path, HttpEntity entity, Class<R> returnedClass,
            Class<E1> exception1Class, Class<E2> exception2Class, Class<E3> exception3Class)
            throws E1, E2, E3, SecurityException, RESTServiceException, IOException {
        try {
            return executePostRequest(path, entity, returnedClass);
        } catch (RESTServiceException serviceException) {
            throwExceptionIfClassMatches(serviceException, exception1Class);
            throwExceptionIfClassMatches(serviceException, exception2Class);
            throwExceptionIfClassMatches(serviceException, exception3Class);
            throw serviceException;
        }
    }

    protected <R, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable, E4 extends Throwable> R executePostRequest(
            String path, HttpEntity entity, Class<R> returnedClass,
            Class<E1> exception1Class, Class<E2> exception2Class, Class<E3> exception3Class, Class<E4> exception4Class)
            throws E1, E2, E3, E4, SecurityException, RESTServiceException, IOException {
        try {
            return executePostRequest(path, entity, returnedClass);
        } catch (RESTServiceException serviceException) {
            throwExceptionIfClassMatches(serviceException, exception1Class);
            throwExceptionIfClassMatches(serviceException, exception2Class);
            throwExceptionIfClassMatches(serviceException, exception3Class);
            throwExceptionIfClassMatches(serviceException, exception4Class);
            throw serviceException;
        }
    }

    private static URI getNormalisedURI(URI uri) {
        // trim trailing "/"
        if (uri.toString().endsWith("/")) {
            return URI.create(uri.toString().substring(0, uri.toString().length() - 1));
        }

        return uri;
    }

    private URI resolvePath(String path) throws UnsupportedEncodingException {
        // servicePath and path are plain concatenation, for example "/svc" + "/authenticate" gives
        // "/svc/authenticate".
        return URIs.resolve(servicePath + path, applicationURI);
    }

    /**
     * Only the exact classes InputStream and GZIPInputStream are returned as streams, left
     * unconsumed. The caller then owns the stream and must close it to release the connection.
     * Every other class, including other InputStream subclasses, is unmarshalled with JAXB.
     * void.class returns null.
     */
    private <R> R executeRequest(HttpUriRequest request, Class<R> returnedClass)
            throws SecurityException, RESTServiceException, IOException {

        if (cookies != null) {
            request.setHeader("Cookie", cookies);
        }

        // This is outside the try because, if execute throws, there is no response entity to
        // consume.
        final HttpResponse response = client.execute(request);
        final boolean responseContentExpected = !returnedClass.equals(void.class);

        try {
            validateReponse(response, responseContentExpected);

            R returned = null;

            if (responseContentExpected) {
                if (returnedClass == InputStream.class) {
                    returned = returnedClass.cast(response.getEntity().getContent());

                } else if (returnedClass == GZIPInputStream.class) {
                    // The GZIPInputStream constructor reads the gzip header at once, so a non-gzip
                    // body throws an IOException here, and the catch below consumes the entity.
                    returned = returnedClass.cast(new GZIPInputStream(response.getEntity().getContent()));

                } else {
                    returned = JAXB.unmarshal(response.getEntity().getContent(), returnedClass);

                    // consume entity explicitly after unmarshalling
                    EntityUtils.consume(response.getEntity());
                }
            } else {
                // nothing is returned but entity content should also be consumed
                EntityUtils.consume(response.getEntity());
            }
            return returned;

        } catch (SecurityException | RESTServiceException | IOException e) {
            // exception occurred, entity has to be consumed explicitly
            EntityUtils.consume(response.getEntity());
            throw e;
        }
    }

    private static void validateReponse(HttpResponse response, boolean responseContentExpected)
            throws SecurityException, RESTServiceException, IOException {

        int statusCode = response.getStatusLine().getStatusCode();

        // 401 and 403 map to SecurityException, which is checked before any other status.
        if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
            throw
                    new SecurityException(
                            (statusCode == HttpStatus.SC_UNAUTHORIZED) ? "Authentication" : "Autorisation failure");
        } else if (statusCode == HttpStatus.SC_PRECONDITION_FAILED) {
            throw RESTServiceException.unmarshal(EntityUtils.toString(response.getEntity()));
        } else if (statusCode != HttpStatus.SC_OK) {
            throw
                    new IOException(
                            "Unexpected response status: " + statusCode + "\n" +
                            EntityUtils.toString(response.getEntity()));
        } else if (responseContentExpected && response.getEntity() == null) {
            throw new IOException("Unexpected empty response");
        }
    }

    private static <ExceptionType extends Throwable> void throwExceptionIfClassMatches(
            RESTServiceException serviceException, Class<ExceptionType> exceptionClass)
            throws ExceptionType {

        // Classes match only by identity, so a subclass of exceptionClass does not match. When no
        // class matches, the method returns and the caller rethrows the RESTServiceException.
        if (serviceException.getExceptionClass() == exceptionClass) {
            throw serviceException.getException(exceptionClass);
        }
    }

    private static HttpEntity authenticationToEntity(String username, String clientCoreVersion, int clientRevision)
            throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        // The username part is omitted when it is null, as in the cookie constructor.
        if (username != null) {
            builder.addPart("username", new StringBody(username, ContentType.DEFAULT_TEXT));
        }

        // clientRevision is sent only together with clientCoreVersion. Without a version it is
        // ignored.
        if (clientCoreVersion != null) {
            builder.addPart("clientCoreVersion", new StringBody(clientCoreVersion, ContentType.DEFAULT_TEXT));
            builder.addPart("clientRevision", new StringBody(Integer.toString(clientRevision), ContentType.DEFAULT_TEXT));
        }

        return builder.build();
    }

    /**
     * Joins the ids with commas and no trailing comma, for example [3, 7, 12] gives "3,7,12". An
     * empty collection gives an empty body, and a null element is written as "null".
     */
    public static HttpEntity idsToEntity(Collection<Long> ids) throws IOException {
        StringBuilder buffer = new StringBuilder();
        for (Long id : ids) {
            buffer.append(id).append(",");
        }
        // Dropping the last character removes the trailing comma only when at least one id was
        // appended.
        return new StringEntity(buffer.length() > 0 ? buffer.substring(0, buffer.length() - 1) : "");
    }
}
