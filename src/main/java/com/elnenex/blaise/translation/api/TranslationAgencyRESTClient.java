/*
 * Implements the agency client by forwarding each call to one of two service clients. Inbox,
 * state, transition, claim, reference and count calls go to the workflow client, and most of them
 * add the workflow id fixed at construction. XLIFF transfer and the statistics and usage maps go
 * to the translation client. The two aggregated XLIFF methods build a fresh XliffMultiplexer per
 * call and hand it this object. complete is the only method with its own logic. All three fields
 * are final and set once in the constructor, so an instance carries no changing state.
 */
package com.elnenex.blaise.translation.api;

import com.elnenex.blaise.translation.api.mux.BatchOperationResult;
import com.elnenex.blaise.translation.api.mux.XliffMultiplexer;
import com.elnenex.client.ClientPageCommand;
import com.elnenex.client.RESTServiceException;
import com.elnenex.core.service.ObjectNotFoundException;
import com.elnenex.core.service.ValidationException;
import com.elnenex.core.service.util.xml.DOM4J;
import com.elnenex.translation.client.PublicationTypeUsageDetails;
import com.elnenex.translation.client.TranslationPageCommand;
import com.elnenex.translation.client.TranslationServiceClient;
import com.elnenex.translation.client.TranslationStatisticsDetails;
import com.elnenex.workflow.client.IllegalStateException;
import com.elnenex.workflow.client.InboxEntry;
import com.elnenex.workflow.client.State;
import com.elnenex.workflow.client.Transition;
import com.elnenex.workflow.client.WorkflowServiceClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * REST-implementation of the {@link TranslationAgencyClient}.
 */
public class TranslationAgencyRESTClient implements TranslationAgencyClient {

    private final TranslationServiceClient translationServiceClient;
    private final WorkflowServiceClient workflowServiceClient;
    /**
     * Scopes most workflow calls. It also decides whether complete is allowed: only an exact match
     * of "TRANSLATION" passes.
     */
    private final String workflowId;

    /**
     * complete calls equals on workflowId, so a null workflowId makes that call fail with
     * NullPointerException instead of the workflow IllegalStateException.
     */
    public TranslationAgencyRESTClient(
            final String workflowId,
            final TranslationServiceClient translationServiceClient,
            final WorkflowServiceClient workflowServiceClient) {
        this.translationServiceClient = translationServiceClient;
        this.workflowServiceClient = workflowServiceClient;
        this.workflowId = workflowId;
    }

    @Override
    public List<InboxEntry> listInbox() throws IOException, SecurityException, RESTServiceException {
        return workflowServiceClient.listInbox(workflowId);
    }

    @Override
    public List<InboxEntry> listInbox(State state) throws IOException, SecurityException,
            RESTServiceException {
        return workflowServiceClient.listInbox(workflowId, state);
    }

    @Override
    public List<InboxEntry> listInbox(final TranslationPageCommand translationPageCommand)
            throws IOException, SecurityException, RESTServiceException {
        return workflowServiceClient.listInbox(workflowId, translationPageCommand);
    }

    @Override
    public List<InboxEntry> listInbox(final State state, final TranslationPageCommand translationPageCommand)
            throws IOException, SecurityException, RESTServiceException {
        return workflowServiceClient.listInbox(workflowId, state, translationPageCommand);
    }

    @Override
    public List<InboxEntry> listInbox(final State state, final Set<Long> ids, final TranslationPageCommand translationPageCommand)
            throws IOException, SecurityException, RESTServiceException {
        return workflowServiceClient.listInbox(workflowId, state, ids, translationPageCommand);
    }

    @Override
    public List<InboxEntry> listInbox(final Set<Long> ids, final TranslationPageCommand translationPageCommand)
            throws IOException, SecurityException, RESTServiceException {
        return workflowServiceClient.listInbox(workflowId, ids, translationPageCommand);
    }

    @Override
    public List<State> listStates() throws IOException, SecurityException, RESTServiceException {
        return workflowServiceClient.listStates(workflowId);
    }

    @Override
    public List<Transition> listTransitions(final State state) throws IOException, SecurityException, RESTServiceException {
        return workflowServiceClient.listTransitions(workflowId, state);
    }

    @Override
    public void claim(final Set<Long> ids)
            throws IOException,
            SecurityException,
            RESTServiceException,
            ObjectNotFoundException,
            IllegalStateException {
        // The workflow id is not passed here, unlike the listing calls.
        workflowServiceClient.claim(ids);
    }

    @Override
    public InputStream downloadXliff(final long id)
            throws ObjectNotFoundException,
            IllegalStateException,
            IOException, SecurityException,
            RESTServiceException {
        // Goes to the translation service, not the workflow service, and takes no workflow id.
        return translationServiceClient.downloadXliff(id);
    }

    @Override
    public void uploadXliff(final long id, final InputStream stream)
            throws ValidationException,
            ObjectNotFoundException,
            IllegalStateException,
            IOException,
            SecurityException,
            RESTServiceException {
        translationServiceClient.uploadXliff(id, stream);
    }

    @Override
    public void complete(final long id)
            throws ValidationException,
            ObjectNotFoundException,
            IllegalStateException,
            IOException,
            SecurityException,
            RESTServiceException {
        // The comparison is case-sensitive: with workflowId "TRANSLATION" the entry is moved along
        // the "to-import-translation" transition, built with a null second argument, while
        // "translation" or any other value throws. The thrown type is the workflow client's
        // IllegalStateException, which the throws clause declares.
        if (workflowId.equals("TRANSLATION")) workflowServiceClient.
                move(id, new Transition("to-import-translation", null));
        else
            throw new IllegalStateException("Cannot execute complete() for workflow type: " + workflowId);
    }

    @Override
    public int getInboxEntryCount() throws IOException {
        // Counts without the workflow id. getReferenceCount below does pass it.
        return workflowServiceClient.getInboxEntryCount();
    }

    @Override
    public int getInboxEntryCount(final ClientPageCommand pageCommand) throws IOException {
        // The page command is forwarded as is, still without the workflow id.
        return workflowServiceClient.getInboxEntryCount(pageCommand);
    }

    @Override
    public List<InboxEntry> listReferences(final long parentId, final TranslationPageCommand translationPageCommand)
            throws IOException, SecurityException, RESTServiceException {
        // Reference listings are scoped to this client's workflow and to the given parent entry.
        return workflowServiceClient.listReferences(workflowId, parentId, translationPageCommand);
    }

    @Override
    public List<InboxEntry> listReferences(final long parentId) throws IOException, SecurityException, RESTServiceException {
        return workflowServiceClient.listReferences(workflowId, parentId);
    }

    @Override
    public BatchOperationResult downloadAggregatedXliff(final Set<Long> ids) throws IOException, SecurityException, RESTServiceException {
        // A new multiplexer is created on each call, so nothing is shared between batches. It
        // receives the ids together with this client.
        return new XliffMultiplexer().multiplex(ids, this);
    }

    @Override
    public BatchOperationResult uploadAggregatedXliff(final InputStream stream) throws IOException, SecurityException {
        // DOM4J.parse reads the whole stream into an in-memory document before demultiplexing
        // starts. Errors from that parse therefore surface before any entry is touched.
        return new XliffMultiplexer().demultiplex(DOM4J.parse(stream), this);
    }

    @Override
    public int getReferenceCount(final long parentId, final TranslationPageCommand pageCommand) throws IOException {
        // Unlike getInboxEntryCount, this count is scoped to the workflow id.
        return workflowServiceClient.getReferenceCount(workflowId, parentId, pageCommand);
    }

    @Override
    public Map<InboxEntry, TranslationStatisticsDetails> mapTranslationStatistics(final Set<Long> ids)
            throws ObjectNotFoundException, SecurityException, RESTServiceException, IOException {
        // Forwarded to the translation service, which builds the map keyed by InboxEntry.
        return translationServiceClient.mapTranslationStatistics(ids);
    }

    @Override
    public Map<InboxEntry, PublicationTypeUsageDetails> mapPublicationTypeUsages(final Set<Long> ids)
            throws ObjectNotFoundException, SecurityException, RESTServiceException, IOException {
        return translationServiceClient.mapPublicationTypeUsages(ids);
    }
}
