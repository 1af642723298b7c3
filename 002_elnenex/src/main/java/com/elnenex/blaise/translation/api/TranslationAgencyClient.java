package com.elnenex.blaise.translation.api;

import com.elnenex.client.RESTServiceException;
import com.elnenex.core.service.ObjectNotFoundException;
import com.elnenex.core.service.ValidationException;
import com.elnenex.workflow.client.InboxEntry;
import com.elnenex.workflow.client.State;
import com.elnenex.workflow.client.Transition;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * API for Translation Agency Workflow.
 */
public interface TranslationAgencyClient {

    /**
     * Lists the inbox of the workflow id the client was created with.
     */
    List<InboxEntry> listInbox()
            throws IOException, SecurityException, RESTServiceException;

    List<InboxEntry> listInbox(State state)
            throws IOException, SecurityException, RESTServiceException;

    List<State> listStates()
            throws IOException, SecurityException, RESTServiceException;

    List<Transition> listTransitions(State state)
            throws IOException, SecurityException, RESTServiceException;

    /**
     * Ids are passed as a set, so duplicate ids collapse to one before the call.
     */
    void claim(Set<Long> idsToClaim)
            throws IOException, SecurityException, RESTServiceException, ObjectNotFoundException,
            com.elnenex.workflow.client.IllegalStateException;

    /**
     * The example copies the returned stream to a file and closes it itself.
     */
    InputStream downloadXliff(long itemId)
            throws ObjectNotFoundException, com.elnenex.workflow.client.IllegalStateException, IOException,
            SecurityException, RESTServiceException;

    /**
     * The example closes the stream itself after this call returns.
     */
    void uploadXliff(long itemId, InputStream inputStream)
            throws
            ValidationException,
            ObjectNotFoundException,
            com.elnenex.workflow.client.IllegalStateException,
            IOException, SecurityException, RESTServiceException;

    /**
     * TranslationAgencyRESTClient supports this only for the workflow id "TRANSLATION". Any other
     * id throws the workflow IllegalStateException.
     */
    void complete(long itemId)
            throws
            ValidationException,
            ObjectNotFoundException,
            com.elnenex.workflow.client.IllegalStateException,
            IOException, SecurityException, RESTServiceException;

}
