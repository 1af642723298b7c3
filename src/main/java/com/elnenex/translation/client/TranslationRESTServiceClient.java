package com.elnenex.translation.client;

import com.elnenex.client.HttpProxySettings;
import com.elnenex.client.IncompatibleVersionException;
import com.elnenex.client.RESTServiceClient;
import com.elnenex.client.RESTServiceException;
import com.elnenex.core.model.i18n.Locale;
import com.elnenex.core.service.ObjectNotFoundException;
import com.elnenex.core.service.ValidationException;
import com.elnenex.core.service.util.GZip;
import com.elnenex.core.service.util.xml.ListWrapper;
import com.elnenex.core.service.util.xml.MapWrapper;
import com.elnenex.workflow.client.IllegalStateException;
import com.elnenex.workflow.client.InboxEntry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

/**
 * REST {@link TranslationServiceClient Translation Service} client.
 * 
 * @see TranslationServiceClient
 */
public class TranslationRESTServiceClient extends RESTServiceClient implements TranslationServiceClient {

	/**
	 * Both constructors pass this service path to the base client. Request paths below are given
	 * without it, for example "/xliff/42".
	 */
	private static final String SERVICE_PATH = "translation/service/1_0";

	/**
	 * Opens a connection to the {@link #getApplicationURI() specified Content Studio server URI}, with the specified {@link #getSessionId() session ID}.
	 * @param applicationURI the application URI, i.e. the beginning of the URL which contains the name and port number of the Content Studio application.
	 * The URI path must be absolute, i.e. it must start with a slash character (/). For example:<br>
	 * <code>http://example.com:8080/</code> or <code>https://example.com:8443/ContentStudio</code>
	 * @param sessionId the session ID for authentication
	 * @param clientCoreVersion the <code>core</code> artifact version used to build the client.
	 * The version argument <code>&lt;MAJOR&gt;.&lt;MINOR&gt;.&lt;PATCH&gt;</code> is compatible with version <code>&lt;MAJOR&gt;.*.*</code> of the server.
	 * @param clientRevision the client revision, or <code>0</code> if unspecified.
	 * The client revision is backward compatible with any client revision inferior or equal.
	 * The revision argument is compatible with server's revision superior or equal.
	 * @param proxySettings HTTP proxy settings
	 * @throws IOException If an I/O error occurs while sending or receiving.
	 * @throws SecurityException If there is permission problem during the authentication process.
	 * @throws IncompatibleVersionException If the version number is incompatible with the server version.
	 */
	public TranslationRESTServiceClient(
			URI applicationURI,
			String sessionId,
			String clientCoreVersion,
			int clientRevision,
			HttpProxySettings proxySettings)
			throws IOException, SecurityException, IncompatibleVersionException {
		super(applicationURI, SERVICE_PATH, sessionId, clientCoreVersion, clientRevision, proxySettings);
	}

	/**
	 * Opens a connection to the {@link #getApplicationURI() specified Content Studio server URI}, with the specified user name and password.
	 * @param applicationURI the application URI, i.e. the beginning of the URL which contains the name and port number of the Content Studio application.
	 * The URI path must be absolute, i.e. it must start with a slash character (/). For example:<br>
	 * <code>http://example.com:8080/</code> or <code>https://example.com:8443/ContentStudio</code>
	 * @param username the user name for authentication
	 * @param password the password for authentication
	 * @param clientCoreVersion the <code>core</code> artifact version used to build the client.
	 * The version argument <code>&lt;MAJOR&gt;.&lt;MINOR&gt;.&lt;PATCH&gt;</code> is compatible with version <code>&lt;MAJOR&gt;.*.*</code> of the server.
	 * @param clientRevision the client revision, or <code>0</code> if unspecified.
	 * The client revision is backward compatible with any client revision inferior or equal.
	 * The revision argument is compatible with server's revision superior or equal.
	 * @param proxySettings HTTP proxy settings
	 * @throws IOException If an I/O error occur.
	 * @throws SecurityException If there is permission problem during the authentication process.
	 * @throws IncompatibleVersionException If the version number is incompatible with the server version.
	 */
	public TranslationRESTServiceClient(
			URI applicationURI,
			String username,
			String password,
			String clientCoreVersion,
			int clientRevision,
			HttpProxySettings proxySettings)
			throws IOException, SecurityException, IncompatibleVersionException {
		super(applicationURI, SERVICE_PATH, username, password, clientCoreVersion, clientRevision, proxySettings);
	}

	/**
	 * The entry ID is written into the path, so ID 42 requests "/xliff/42". The exception classes
	 * listed after the response type match the ones this method declares.
	 */
	@Override
	public InputStream downloadXliff(long translateEntryId) throws ObjectNotFoundException, IllegalStateException, IOException {
		// SUPPRESS CHECKSTYLE StartCheck: LineLength
		return executeGetRequest("/xliff/" + translateEntryId, GZIPInputStream.class, IllegalStateException.class, ObjectNotFoundException.class);
		// SUPPRESS CHECKSTYLE EndCheck
	}

	@Override
	public void uploadXliff(long translateEntryId, InputStream xliffInputStream) throws ObjectNotFoundException, IllegalStateException, ValidationException, IOException {
		// The caller's stream is gzip-compressed before sending, matching the gzipped download. A
		// length of -1 marks the entity size as unknown because the compressed size is not known
		// in advance.
		InputStreamEntity entity = new InputStreamEntity(GZip.compress(xliffInputStream), -1L);
		// SUPPRESS CHECKSTYLE StartCheck: LineLength
		executePostRequest("/xliff/" + translateEntryId, entity, void.class, ValidationException.class, IllegalStateException.class, ObjectNotFoundException.class);
		// SUPPRESS CHECKSTYLE EndCheck
	}

	/**
	 * sourceLocale must not be null, since its name() forms the path, e.g. "/matches/" plus the
	 * locale name. namespacePrefixes may be null for plain-text sentences.
	 */
	@Override
	public List<MatchedSentenceDetails> listMatches(String sourceSentence, Locale sourceLocale, Map<URI, String> namespacePrefixes) throws IOException {
		return executePostRequest(
				"/matches/" + sourceLocale.name(),
				sentenceAndNamespacePrefixesToEntity(sourceSentence, namespacePrefixes),
				ListWrapper.class
				).getList(MatchedSentenceDetails.class);
	}

	/**
	 * Builds a two-part multipart body: the raw sentence and the prefix map marshalled to text. A
	 * null map is replaced by an empty one, so the "namespacePrefixes" part is always sent.
	 */
	private static HttpEntity sentenceAndNamespacePrefixesToEntity(String sentence, Map<URI, String> namespacePrefixes) throws IOException {
		Map<URI, String> nsPrefixes = namespacePrefixes != null ? namespacePrefixes : new HashMap<URI, String>();
		MapWrapper wrapper = new MapWrapper(nsPrefixes);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addPart("sentence", new StringBody(sentence, ContentType.DEFAULT_TEXT.withCharset(Consts.UTF_8)));
		builder.addPart("namespacePrefixes", new StringBody(wrapper.marshal(), ContentType.DEFAULT_TEXT.withCharset(Consts.UTF_8)));
		return builder.build();
	}

	/**
	 * A null or empty ID set returns a new empty map without any request. Only
	 * ObjectNotFoundException is listed as an expected server-side error here.
	 */
	@Override
	public Map<InboxEntry, TranslationStatisticsDetails> mapTranslationStatistics(Set<Long> translateEntryIds)
			throws ObjectNotFoundException, SecurityException, RESTServiceException, IOException {
		if (translateEntryIds == null || translateEntryIds.isEmpty()) {
			return new HashMap<InboxEntry, TranslationStatisticsDetails>();
		}
		// SUPPRESS CHECKSTYLE StartCheck: LineLength
		return executePostRequest(
				"/statistics",
				idsToEntity(translateEntryIds),
				MapWrapper.class, ObjectNotFoundException.class
				).getMap(InboxEntry.class, TranslationStatisticsDetails.class);
		// SUPPRESS CHECKSTYLE EndCheck
	}

	/**
	 * Same contract as mapTranslationStatistics: a null or empty set means no request and an empty
	 * map.
	 */
	@Override
	public Map<InboxEntry, PublicationTypeUsageDetails> mapPublicationTypeUsages(Set<Long> translateEntryIds)
			throws ObjectNotFoundException, SecurityException, RESTServiceException, IOException {
		if (translateEntryIds == null || translateEntryIds.isEmpty()) {
			return new HashMap<InboxEntry, PublicationTypeUsageDetails>();
		}
		// SUPPRESS CHECKSTYLE StartCheck: LineLength
		return executePostRequest(
				"/type-usages",
				idsToEntity(translateEntryIds),
				MapWrapper.class, ObjectNotFoundException.class
				).getMap(InboxEntry.class, PublicationTypeUsageDetails.class);
		// SUPPRESS CHECKSTYLE EndCheck
	}
}
