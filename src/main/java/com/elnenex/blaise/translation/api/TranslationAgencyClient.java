/*
 * Declares the operations a translation agency client offers against the Blaise translation
 * service: listing and counting workflow inbox entries, reading workflow states and transitions,
 * claiming entries, transferring XLIFF for one entry or for a batch, completing an entry, walking
 * the references under a parent entry, and mapping entries to translation statistics or
 * publication type usages. Overloads of listInbox and listReferences differ only in which filters
 * they take: state, an id set and a paging command. Most methods declare IOException,
 * SecurityException and RESTServiceException. The per-entry operations add ObjectNotFoundException
 * and the workflow client's IllegalStateException.
 */
package com.elnenex.blaise.translation.api;

import com.elnenex.blaise.translation.api.mux.BatchOperationResult;
import com.elnenex.client.ClientPageCommand;
import com.elnenex.client.RESTServiceException;
import com.elnenex.core.service.ObjectNotFoundException;
import com.elnenex.core.service.ValidationException;
import com.elnenex.translation.client.PublicationTypeUsageDetails;
import com.elnenex.translation.client.TranslationPageCommand;
import com.elnenex.translation.client.TranslationStatisticsDetails;
import com.elnenex.workflow.client.IllegalStateException;
import com.elnenex.workflow.client.InboxEntry;
import com.elnenex.workflow.client.State;
import com.elnenex.workflow.client.Transition;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for implementing a client that talks to Blaise translation agency service.
 */
public interface TranslationAgencyClient {
    /**
     * The count methods and getReferenceCount declare only IOException, unlike the list methods
     * with the same filters.
     */
    int getInboxEntryCount() throws IOException;

    int getInboxEntryCount(ClientPageCommand pageCommand) throws IOException;

    List<InboxEntry> listInbox()
            throws IOException, SecurityException, RESTServiceException;

    List<InboxEntry> listInbox(State state)
            throws IOException, SecurityException, RESTServiceException;

    List<InboxEntry> listInbox(TranslationPageCommand translationPageCommand)
            throws IOException, SecurityException, RESTServiceException;

    /**
     * The id set is passed together with the paging command.
     */
    List<InboxEntry> listInbox(Set<Long> ids, TranslationPageCommand translationPageCommand)
            throws IOException, SecurityException, RESTServiceException;

    List<InboxEntry> listInbox(State state, TranslationPageCommand translationPageCommand)
            throws IOException, SecurityException, RESTServiceException;

    List<InboxEntry> listInbox(State state, Set<Long> ids, TranslationPageCommand translationPageCommand)
            throws IOException, SecurityException, RESTServiceException;

    List<State> listStates() throws IOException, SecurityException, RESTServiceException;

    List<Transition> listTransitions(State state) throws IOException, SecurityException, RESTServiceException;

    /**
     * Takes a whole set of entry ids in one call. The IllegalStateException here is the workflow
     * client's type, not java.lang.IllegalStateException, so catch blocks must import the right
     * one.
     */
    void claim(Set<Long> ids)
            throws IOException, SecurityException, RESTServiceException, ObjectNotFoundException, IllegalStateException;

    InputStream downloadXliff(long id)
            throws ObjectNotFoundException, IllegalStateException, IOException, SecurityException, RESTServiceException;

    /**
     * Declares ValidationException in addition to the download errors, so the uploaded content can
     * be rejected as well as the target entry.
     */
    void uploadXliff(long id, InputStream stream) throws
            ValidationException,
            ObjectNotFoundException,
            IllegalStateException,
            IOException,
            SecurityException,
            RESTServiceException;

    /**
     * Declares the same exceptions as uploadXliff.
     */
    void complete(long id)
            throws ValidationException,
            ObjectNotFoundException,
            IllegalStateException,
            IOException,
            SecurityException,
            RESTServiceException;

    List<InboxEntry> listReferences(long parentId, TranslationPageCommand translationPageCommand)
            throws IOException, SecurityException, RESTServiceException;

    List<InboxEntry> listReferences(long parentId) throws IOException, SecurityException, RESTServiceException;

    int getReferenceCount(long parentId, TranslationPageCommand pageCommand) throws IOException;

    /**
     * Batch operations report their outcome through a BatchOperationResult and declare none of the
     * per-entry exceptions.
     */
    BatchOperationResult downloadAggregatedXliff(Set<Long> ids) throws IOException, SecurityException, RESTServiceException;

    /**
     * Takes a single stream for the whole batch rather than entry ids, and declares only
     * IOException and SecurityException.
     */
    BatchOperationResult uploadAggregatedXliff(InputStream stream) throws IOException, SecurityException;

    /**
     * Results are keyed by InboxEntry, not by the requested ids.
     */
    Map<InboxEntry, TranslationStatisticsDetails> mapTranslationStatistics(Set<Long> ids) throws ObjectNotFoundException, SecurityException, RESTServiceException, IOException;

    Map<InboxEntry, PublicationTypeUsageDetails> mapPublicationTypeUsages(Set<Long> ids) throws ObjectNotFoundException, SecurityException, RESTServiceException, IOException;

}
