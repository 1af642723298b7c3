/*
 * Declares the workflow client operations. These count and list inbox entries by workflow, state,
 * id set and paging, and list states, references and transitions. They also act on single entries
 * by claiming, moving, reading history and handling attachments. Most listing operations come as a
 * pair, one plain and one taking a ClientPageCommand. WorkflowRESTServiceClient implements the
 * operations as HTTP requests.
 */
package com.elnenex.workflow.client;

import com.elnenex.client.ClientPageCommand;
import com.elnenex.client.RESTServiceException;
import com.elnenex.core.model.util.NameValuePair;
import com.elnenex.core.service.ObjectNotFoundException;
import com.elnenex.core.service.ValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every operation may throw IOException. Operations on a single entry additionally declare domain
 * exceptions such as ObjectNotFoundException or IllegalStateException.
 */
public interface WorkflowServiceClient {

  public int getInboxEntryCount() throws IOException;

  public int getInboxEntryCount(ClientPageCommand pageCommand) throws IOException;

  // listInbox(all workflows, any state)

  public List<InboxEntry> listInbox() throws IOException;

  public List<InboxEntry> listInbox(ClientPageCommand pageCommand) throws IOException;

  // listInbox(specific workflow, any state)

  public List<InboxEntry> listInbox(String workflowId) throws IOException;

  public List<InboxEntry> listInbox(String workflowId, ClientPageCommand pageCommand)
    throws IOException;

  // listInbox(specific workflow,
  //           specific ids, any state)

  public List<InboxEntry> listInbox(String workflowId, Set<Long> ids) throws IOException;

  public List<InboxEntry> listInbox(String workflowId, Set<Long> ids,
    ClientPageCommand pageCommand) throws IOException;

  // listInbox(specific workflow,
  //           specific state)

  public List<InboxEntry> listInbox(String workflowId, State state) throws IOException;

  public List<InboxEntry> listInbox(String workflowId, State state,
    ClientPageCommand pageCommand) throws IOException;

  // listInbox(specific workflow,
  //           specific state,
  //           specific ids)

  public List<InboxEntry> listInbox(String workflowId, State state, Set<Long> ids)
    throws IOException;

  public List<InboxEntry> listInbox(String workflowId, State state, Set<Long> ids,
    ClientPageCommand pageCommand) throws IOException;

  // listInbox(any workflow, specific state)

  public List<InboxEntry> listInbox(State state) throws IOException;

  public List<InboxEntry> listInbox(State state, ClientPageCommand pageCommand)
    throws IOException;

  /**
   * Lists the workflow's entries excluding the given ids. With no ids, this is the full workflow
   * listing.
   */
  public List<InboxEntry> listInboxExcept(String workflowId, Set<Long> ids) throws IOException;

  /**
   * Returns ids rather than entries, as a List of Long.
   */
  public List<Long> listNotExistingTasks(String workflowId, Set<Long> ids) throws IOException;

  public List<InboxEntry> listReferences(String workflowId, long parentId, ClientPageCommand pageCommand) throws IOException, SecurityException, RESTServiceException;

  /**
   * Only a paged form is declared, unlike listReferences, which also has an unpaged form.
   */
  public int getReferenceCount(String workflowId, long parentId, ClientPageCommand pageCommand) throws IOException;

  public List<InboxEntry> listReferences(String workflowId, long parentId) throws IOException, SecurityException, RESTServiceException;

  public List<State> listStates() throws IOException;

  public List<State> listStates(String workflowId) throws IOException;

  public List<Transition> listTransitions(String workflowId, State state) throws IllegalArgumentException, IOException;

  /**
   * Each pair carries a workflow id as its name and a State as its value. The result maps each
   * input pair to its transitions.
   */
  Map<NameValuePair, List<Transition>> mapTransitionsForWorkflowStates(Set<NameValuePair> workflowStates) throws IllegalArgumentException, IOException;

  /**
   * Takes a set of entry ids and claims them in a single request.
   */
  public void claim(Set<Long> inboxEntryIds) throws ObjectNotFoundException, IllegalStateException, IOException;

  public void move(long inboxEntryId, Transition transition)
    throws ValidationException, ObjectNotFoundException, IllegalArgumentException, IOException;

  public List<WorkflowHistoryEntry> getHistory(long inboxEntryId)
    throws ObjectNotFoundException, IllegalStateException, IOException;

  /**
   * description may be null, in which case the REST implementation sends no description field.
   */
  public void createAttachment(long inboxEntryId, String filename,
    String description, InputStream content) throws ValidationException, ObjectNotFoundException,
    IllegalStateException, IOException;

  public List<AttachmentDetails> listAttachments(long inboxEntryId)
    throws ObjectNotFoundException, IllegalStateException, IOException;

  public MIMEContent getAttachmentContent(long inboxEntryId, long attachmentId)
    throws ObjectNotFoundException, IllegalStateException, IOException;
}
