package com.elnenex.blaise.translation.api;

import com.elnenex.client.RESTServiceException;
import com.elnenex.core.service.ObjectNotFoundException;
import com.elnenex.core.service.ValidationException;
import com.elnenex.translation.client.TranslationServiceClient;
import com.elnenex.workflow.client.InboxEntry;
import com.elnenex.workflow.client.State;
import com.elnenex.workflow.client.Transition;
import com.elnenex.workflow.client.WorkflowServiceClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * Workflow calls go to the workflow client, scoped by workflowId. XLIFF transfer goes to the
 * translation client and is keyed only by item id.
 */
public class TranslationAgencyRESTClient implements TranslationAgencyClient {

    private final TranslationServiceClient translationServiceClient;
    private final WorkflowServiceClient workflowServiceClient;
    private final String workflowId;

    /**
     * The workflowType argument is stored as workflowId. It scopes every listing call and selects
     * the transition used by complete().
     */
    public TranslationAgencyRESTClient(String workflowType, TranslationServiceClient translationServiceClient,
                                       WorkflowServiceClient workflowServiceClient) {
        this.translationServiceClient = translationServiceClient;
        this.workflowServiceClient = workflowServiceClient;
        this.workflowId = workflowType;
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
    public List<State> listStates() throws IOException, SecurityException, RESTServiceException {
        return workflowServiceClient.listStates(workflowId);
    }

    @Override
    public List<Transition> listTransitions(State state) throws IOException, SecurityException,
            RESTServiceException {
        return workflowServiceClient.listTransitions(workflowId, state);
    }

    /**
     * Claiming is not scoped by workflowId; the ids are forwarded as given.
     */
    @Override
    public void claim(Set<Long> idsToClaim) throws IOException, SecurityException,
            RESTServiceException, ObjectNotFoundException, com.elnenex.workflow.client.IllegalStateException {
        workflowServiceClient.claim(idsToClaim);
    }

    @Override
    public InputStream downloadXliff(long itemId) throws ObjectNotFoundException,
            com.elnenex.workflow.client.IllegalStateException, IOException, SecurityException, RESTServiceException {
        return translationServiceClient.downloadXliff(itemId);
    }

    @Override
    public void uploadXliff(long itemId, InputStream inputStream) throws ValidationException, ObjectNotFoundException,
            com.elnenex.workflow.client.IllegalStateException, IOException, SecurityException, RESTServiceException {
        translationServiceClient.uploadXliff(itemId, inputStream);
    }

    @Override
    public void complete(long itemId) throws ValidationException,
            ObjectNotFoundException, com.elnenex.workflow.client.IllegalStateException, IOException,
            SecurityException, RESTServiceException {
        // A switch on a null String throws NullPointerException, so a null workflowId fails here.
        // Only "TRANSLATION" maps to a transition; every other id is rejected rather than moved.
        switch (workflowId) {
            case "TRANSLATION":
                // Completion moves the item along the "to-import-translation" transition, built
                // from its id with a null second argument.
                workflowServiceClient.move(itemId, new Transition("to-import-translation", null));
                break;
            default:
                throw new com.elnenex.workflow.client.IllegalStateException(
                        "Cannot execute complete() for workflow type: " + workflowId);
        }
    }
}
