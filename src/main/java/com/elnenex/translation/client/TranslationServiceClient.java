package com.elnenex.translation.client;

import com.elnenex.client.RESTServiceException;
import com.elnenex.core.model.i18n.Locale;
import com.elnenex.core.service.ObjectNotFoundException;
import com.elnenex.core.service.ValidationException;
import com.elnenex.workflow.client.IllegalStateException;
import com.elnenex.workflow.client.InboxEntry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Translation Service client interface.
 * 
 * @see TranslationRESTServiceClient
 */
public interface TranslationServiceClient {

	/**
	 * Export the specified translation inbox entry to an XLIFF document.
	 * The XLIFF document may be imported back with {@link #uploadXliff(long, InputStream)}.
	 * @param translateEntryId the inbox entry ID
	 * @return a gzipped XLIFF document
	 * @throws ObjectNotFoundException If the inbox entry was not found
	 * @throws com.elnenex.workflow.client.IllegalStateException If the inbox entry is in an illegal state
	 * @throws IOException If an I/O error occur.
	 */
	public InputStream downloadXliff(long translateEntryId) throws ObjectNotFoundException, IllegalStateException, IOException;

	/**
	 * Import the specified document as a translation for the specified inbox entry.
	 * @param translateEntryId the inbox entry ID
	 * @param xliffInputStream the XLIFF document, gzipped before sending
	 * @throws ObjectNotFoundException If the inbox entry was not found
	 * @throws com.elnenex.workflow.client.IllegalStateException If the inbox entry is in an illegal state
	 * @throws com.elnenex.core.service.ValidationException If the document is not valid
	 * @throws IOException If an I/O error occurs while sending or receiving.
	 */
	public void uploadXliff(long translateEntryId, InputStream xliffInputStream) throws ObjectNotFoundException, IllegalStateException, ValidationException, IOException;

	/**
	 * Lists found sentences in the TM database which match the specified input sentence.
	 * @param sourceSentence the input sentence used for matching.
	 * @param sourceLocale the input sentence locale.
	 * @param namespacePrefixes the namespace prefixes used in the input sentence.
	 * When the input sentence is plain text, use <code>null</code>.
	 * @return list of matched sentence details
	 * @throws IOException If an I/O error occurs while sending or receiving.
	 */
	public List<MatchedSentenceDetails> listMatches(String sourceSentence, Locale sourceLocale, Map<URI, String> namespacePrefixes) throws IOException;

	/**
	 * Calculates the usage statistics for the specified group of inbox entries.
	 * @param translateEntryIds set of inbox entry IDs
	 * @return map of inbox entries with statistics
	 * @throws ObjectNotFoundException If one or more of the inbox entries were not found
	 * @throws SecurityException If a security problem occurs
	 * @throws RESTServiceException If the service reports an error
	 * @throws IOException If an I/O error occur.
	 */
	public Map<InboxEntry, TranslationStatisticsDetails> mapTranslationStatistics(Set<Long> translateEntryIds) throws ObjectNotFoundException, SecurityException, RESTServiceException, IOException;

	/**
	 * Calculates the publication type usage for the specified group of inbox entries.
	 * @param translateEntryIds set of inbox entry IDs
	 * @return map of inbox entries with usage info
	 * @throws ObjectNotFoundException If one or more of the inbox entries were not found
	 * @throws SecurityException If a security problem occurs
	 * @throws RESTServiceException If the service reports an error
	 * @throws IOException If an I/O error occur.
	 */
	public Map<InboxEntry, PublicationTypeUsageDetails> mapPublicationTypeUsages(Set<Long> translateEntryIds) throws ObjectNotFoundException, SecurityException, RESTServiceException, IOException;
}
