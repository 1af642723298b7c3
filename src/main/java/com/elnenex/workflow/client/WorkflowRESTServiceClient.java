/*
 * Implements the workflow client over HTTP by turning each call into a path under SERVICE_PATH and
 * passing it to the inherited executeGetRequest or executePostRequest. Each call also names the
 * response type and the exception classes it may raise. List replies arrive as ListWrapper and are
 * unwrapped with getList, and count replies arrive as ClientPageCommandDetails. Paged overloads
 * add the ClientPageCommand query to the same path. Overloads that take id sets fall back to the
 * plain workflow or state listing when the set is null or empty. Writes send JAXB-marshalled XML
 * or a multipart body built by the private helpers at the end.
 */
package com.elnenex.workflow.client;

import com.elnenex.client.ClientPageCommand;
import com.elnenex.client.ClientPageCommandDetails;
import com.elnenex.client.HttpProxySettings;
import com.elnenex.client.IncompatibleVersionException;
import com.elnenex.client.RESTServiceClient;
import com.elnenex.client.RESTServiceException;
import com.elnenex.core.model.util.NameValuePair;
import com.elnenex.core.service.ObjectNotFoundException;
import com.elnenex.core.service.ValidationException;
import com.elnenex.core.service.util.GZip;
import com.elnenex.core.service.util.xml.ListWrapper;
import com.elnenex.core.service.util.xml.MapWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXB;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;

public class WorkflowRESTServiceClient extends RESTServiceClient
  implements WorkflowServiceClient {

  /**
   * Service path handed to the superclass by both constructors, alongside the application URI.
   */
  private static final String SERVICE_PATH = "workflow/service/1_0";

  /**
   * @param applicationURI the base application URI, in the form
   *        <code>
   *          http<i>[s]</i>://<i>server</i>:<i>port</i>/<i>application-path</i>
   *        </code>
   * @param sessionId the ID of the current session
   * @param clientCoreVersion the client-core version
   * @param clientRevision the client-ui revision
   * @param proxySettings this application's HTTP Proxy settings
   * @throws java.io.IOException if something goes wrong
   * @throws SecurityException if the login fails
   * @throws IncompatibleVersionException
   */
  public WorkflowRESTServiceClient(
    final URI applicationURI,
    final String sessionId,
    final String clientCoreVersion,
    final int clientRevision,
    HttpProxySettings proxySettings
  ) throws IOException, SecurityException,
    IncompatibleVersionException {
    // Session variant: passes an existing session ID where the other constructor passes a username
    // and password.
    super(applicationURI, SERVICE_PATH, sessionId, clientCoreVersion, clientRevision,
      proxySettings);
  }

    /**
     * @param applicationURI the base application URI, in the form
     *        <code>
     *          http<i>[s]</i>://<i>server</i>:<i>port</i>/<i>application-path</i>
     *        </code>
     * @param username the user to log in as
     * @param password the password of the user
     * @param clientCoreVersion the client-core version
     * @param clientRevision the client-ui revision
     * @param proxySettings this application's HTTP Proxy settings
     * @throws java.io.IOException if something goes wrong
     * @throws SecurityException if the login fails
     * @throws IncompatibleVersionException
     */
    public WorkflowRESTServiceClient(
            final URI applicationURI,
            final String username,
            final String password,
            final String clientCoreVersion,
            final int clientRevision,
            HttpProxySettings proxySettings
    ) throws IOException, SecurityException,
      IncompatibleVersionException {
        // Credential variant: the superclass receives the username and password in place of a
        // session ID.
        super(applicationURI, SERVICE_PATH, username, password, clientCoreVersion, clientRevision,
                proxySettings);
    }

  // count stuff

  @Override
  public int getInboxEntryCount() throws IOException {
    // The reply is a ClientPageCommandDetails object, and only its inbox item count is read.
    return executeGetRequest("/count", ClientPageCommandDetails.class).getInboxItemCount();
  }

  /**
   * The query comes from pageCommand.formatQuery() in appendPageCommand, so a null pageCommand
   * throws NullPointerException before any request is made.
   */
  @Override
  public int getInboxEntryCount(final ClientPageCommand pageCommand) throws IOException {
    return executeGetRequest(appendPageCommand("/count", pageCommand),
      ClientPageCommandDetails.class).getInboxItemCount();
  }

  // listInbox(all workflows, any state)

  @Override
  public List<InboxEntry> listInbox() throws IOException {
    return executeGetRequest("/inbox", ListWrapper.class).getList(InboxEntry.class);
  }

  @Override
  public List<InboxEntry> listInbox(final ClientPageCommand pageCommand) throws IOException {
    return executeGetRequest(appendPageCommand("/inbox", pageCommand),
      ListWrapper.class).getList(InboxEntry.class);
  }

  // listInbox(specific workflow, any state)

  @Override
  public List<InboxEntry> listInbox(final String workflowId) throws IOException {
    // workflowId is concatenated as-is into the path segment.
    return executeGetRequest("/inbox-by-workflow/" + workflowId, ListWrapper.class)
        .getList(InboxEntry.class);
  }

  @Override
  public List<InboxEntry> listInbox(final String workflowId,
    final ClientPageCommand pageCommand) throws IOException {
    return executeGetRequest(
      appendPageCommand("/inbox-by-workflow/" + workflowId, pageCommand),
      ListWrapper.class).getList(InboxEntry.class);
  }

  // listInbox(specific workflow,
  //           specific ids, any state)

  @Override
  public List<InboxEntry> listInbox(final String workflowId, final Set<Long> ids)
    throws IOException {
    // A null state is the marker the three-argument overload reads as "any state".
    return listInbox(workflowId, null, ids);
  }

  @Override
  public List<InboxEntry> listInbox(final String workflowId, final Set<Long> ids,
    final ClientPageCommand pageCommand) throws IOException {
    // The argument order changes here: ids comes before pageCommand in the delegate call.
    return listInbox(workflowId, null, ids, pageCommand);
  }

  // listInbox(specific workflow,
  //           specific state)

  @Override
  public List<InboxEntry> listInbox(final String workflowId, final State state)
    throws IOException {
    // state must be non-null because its id is read. For example, workflow "wf1" and state id 3
    // give "/inbox-by-workflow/wf1/3".
    return executeGetRequest(
      String.format("/inbox-by-workflow/%s/%s", workflowId, state.getId()),
      ListWrapper.class).getList(InboxEntry.class);
  }

  @Override
  public List<InboxEntry> listInbox(final String workflowId, final State state,
    final ClientPageCommand pageCommand) throws IOException {
    return executeGetRequest(appendPageCommand(
      String.format("/inbox-by-workflow/%s/%s", workflowId, state.getId()), pageCommand),
      ListWrapper.class).getList(InboxEntry.class);
  }

  // listInbox(specific workflow,
  //           specific state,
  //           specific ids)

  @Override
  public List<InboxEntry> listInbox(final String workflowId, final State state,
    final Set<Long> ids) throws IOException {
    // With no ids to filter by, the call falls back to the id-free routes, so no empty id segment
    // is ever sent.
    if (ids == null || ids.isEmpty()) {
      // a null state means any state
      return state == null ? listInbox(workflowId) : listInbox(workflowId, state);
    }
    // A null state becomes the literal segment "null". For example, "wf1", a null state and ids
    // {4,7} give "/inbox-by-workflow/wf1/null/4,7", with the ids in the set's iteration order.
    return executeGetRequest(
      String.format("/inbox-by-workflow/%s/%s/%s",
        workflowId, state == null ? "null" : state.getId(), formatIdString(ids)),
      ListWrapper.class).getList(InboxEntry.class);
  }

  @Override
  public List<InboxEntry> listInbox(final String workflowId, final State state,
    final Set<Long> ids, final ClientPageCommand pageCommand) throws IOException {
    // Same fallback as the unpaged overload, with pageCommand passed on to the chosen delegate.
    if (ids == null || ids.isEmpty()) {
      // a null state means any state
      return state == null ? listInbox(workflowId, pageCommand)
        : listInbox(workflowId, state, pageCommand);
    }
    // The paging query is appended after the id segment, so it ends the path.
    return executeGetRequest(appendPageCommand(String.format("/inbox-by-workflow/%s/%s/%s",
      workflowId, state == null ? "null" : state.getId(),
      formatIdString(ids))
        , pageCommand), ListWrapper.class).getList(InboxEntry.class);
  }

  // listInbox(any workflow, specific state)

  @Override
  public List<InboxEntry> listInbox(final State state) throws IOException {
    // State-only route: there is no workflow segment, so entries from every workflow in that state
    // are requested.
    return executeGetRequest("/inbox/" + state.getId(), ListWrapper.class)
        .getList(InboxEntry.class);
  }

  @Override
  public List<InboxEntry> listInbox(final State state, final ClientPageCommand pageCommand)
    throws IOException {
    return executeGetRequest(appendPageCommand("/inbox/" + state.getId(), pageCommand),
      ListWrapper.class).getList(InboxEntry.class);
  }

  @Override
  public List<InboxEntry> listInboxExcept(final String workflowId, final Set<Long> ids)
    throws IOException {
    // With nothing to exclude, this is simply the full listing for the workflow.
    if (ids == null || ids.isEmpty()) {
      return listInbox(workflowId);
    }
    return executeGetRequest(String.format("/inbox-except/%s/%s",
      workflowId, formatIdString(ids)), ListWrapper.class).getList(InboxEntry.class);
  }

  @Override
  public List<Long> listNotExistingTasks(final String workflowId, final Set<Long> ids)
    throws IOException {
    // Unlike listInboxExcept, null or empty ids are not short-circuited. Both produce a trailing
    // empty segment, e.g. "/inbox-removed/wf1/". The reply is unwrapped into Long values, not
    // entries.
    return executeGetRequest(String.format("/inbox-removed/%s/%s",
      workflowId, ids == null ? "" : formatIdString(ids)), ListWrapper.class).getList(Long.class);
  }

  @Override
  public List<InboxEntry> listReferences(final String workflowId, final long parentId,
                                        final ClientPageCommand pageCommand) throws IOException, SecurityException, RESTServiceException {
      // parentId is written in decimal, so workflow "wf1" and parent 42 give "/references/wf1/42"
      // followed by the paging query.
      return executeGetRequest(appendPageCommand("/references/" + workflowId + "/" + String.valueOf(parentId), pageCommand),
              ListWrapper.class).getList(InboxEntry.class);
  }

  @Override
  public List<InboxEntry> listReferences(final String workflowId, final long parentId)
      throws IOException, SecurityException, RESTServiceException {
      return executeGetRequest("/references/" + workflowId + "/" + String.valueOf(parentId),
              ListWrapper.class).getList(InboxEntry.class);
  }

  @Override
  public int getReferenceCount(final String workflowId, final long parentId,
                                      final ClientPageCommand pageCommand) throws IOException {
      // The count route puts "count" before the workflow id and reads only the inbox item count
      // from the reply.
      return executeGetRequest(appendPageCommand("/references/count/" + workflowId + "/" + String.valueOf(parentId), pageCommand),
              ClientPageCommandDetails.class).getInboxItemCount();
  }

  @Override
  public List<State> listStates() throws IOException {
      // All states, unfiltered by workflow.
      return executeGetRequest("/states", ListWrapper.class).getList(State.class);
  }

  @Override
  public List<State> listStates(String workflowId) throws IOException {
      return executeGetRequest("/states/" + workflowId, ListWrapper.class).getList(State.class);
  }

  /**
   * Lists all the transitions available to the current user from a given state in documents/workflow
   * @param workflowId the ID of the workflow to inspect
   * @param state the state from which to list the transitions
   * @return the transitions available to the current user
   * @throws IllegalArgumentException in case the document doesn't exist or entered a mutating workflow loop
   * @throws IOException if something goes wrong
   */
  @Override
  public List<Transition> listTransitions(String workflowId, State state)
          throws IllegalArgumentException, IOException {
      // Here the workflow id leads the path, e.g. "/wf1/3/transitions". IllegalArgumentException
      // is among the exception classes passed for server-side failures.
      return executeGetRequest("/" + workflowId + "/" + state.getId() + "/transitions",
              ListWrapper.class, IllegalArgumentException.class).getList(Transition.class);
  }

    /**
     * Returns all the transitions available to the current user from given states
     * @param workflowStates a set of pairs representing workflow IDs and their respective states
     * @return the transitions available to the current user
     * @throws IllegalArgumentException in case any of documents doesn't exist or is blocked
     *                                  or entered a mutating workflow loop
     * @throws IOException if something goes wrong
     */
    @Override
    public Map<NameValuePair, List<Transition>> mapTransitionsForWorkflowStates(
            final Set<NameValuePair> workflowStates)
            throws IllegalArgumentException, IOException {
        // prepare GET parameters
        final StringBuilder paramString = new StringBuilder("?workflowStates=");
        // Tracks whether a comma separator is needed before the next pair.
        boolean first = true;
        for (final NameValuePair workflowItem : workflowStates) {
            if (!first) {
                paramString.append(",");
            } else {
                first = false;
            }
            // Each pair is encoded as name-stateId, and its value must be a State or a
            // ClassCastException is thrown. For example, ("wf1", state 3) and ("wf2", state 5)
            // give "?workflowStates=wf1-3,wf2-5". An empty set sends "?workflowStates=".
            paramString.append(workflowItem.getName()).append("-").append(((State) workflowItem.getValue()).getId());
        }
        // The reply map is keyed by the same name-stateId strings, and its values come back as raw
        // Lists.
        final Map<String, List> resultMap = executeGetRequest("/transitions-from-list" + paramString.toString(),
                MapWrapper.class, IllegalArgumentException.class).getMap(String.class, List.class);

        final Map<NameValuePair, List<Transition>> transitionMap = new HashMap<NameValuePair, List<Transition>>();
        // Keys are rebuilt with the exact format used in the query so each original pair can be
        // matched. A pair absent from the reply maps to null.
        for (final NameValuePair workflowItem : workflowStates) {
            transitionMap.put(workflowItem, resultMap.get(workflowItem.getName() + "-" +
                    ((State) workflowItem.getValue()).getId()));
        }
        return transitionMap;
    }

  @Override
  public void claim(final Set<Long> inboxEntryIds)
    throws ObjectNotFoundException, IllegalStateException, IOException {
    // Nothing is returned, and server failures surface as ObjectNotFoundException or
    // IllegalStateException.
    executePostRequest("/claim", idsToEntity(inboxEntryIds), void.class,
      ObjectNotFoundException.class, IllegalStateException.class);
  }

  @Override
  public void move(final long inboxEntryId, final Transition transition)
    throws ValidationException, ObjectNotFoundException, IllegalArgumentException, IOException {
    // The transition is sent as UTF-8 XML through transitionToEntity.
    executePostRequest("/" + inboxEntryId + "/move", transitionToEntity(transition),
      void.class, ValidationException.class, ObjectNotFoundException.class,
      IllegalArgumentException.class);
  }

  @Override
  public List<WorkflowHistoryEntry> getHistory(final long inboxEntryId)
    throws ObjectNotFoundException, IllegalStateException, IOException {
    // History is read per inbox entry and unwrapped from the ListWrapper.
    return executeGetRequest("/" + inboxEntryId + "/history", ListWrapper.class,
      ObjectNotFoundException.class, IllegalStateException.class)
      .getList(WorkflowHistoryEntry.class);
  }

  @Override
  public void createAttachment(final long inboxEntryId, final String filename,
    final String description, final InputStream content)
    throws ValidationException, ObjectNotFoundException, IllegalStateException, IOException {
    // Posts a multipart body from attachmentToEntity. The content stream is compressed before
    // upload.
    executePostRequest("/" + inboxEntryId + "/attachment",
      attachmentToEntity(filename, description, content), void.class, ValidationException.class,
      ObjectNotFoundException.class, IllegalStateException.class);
  }

  @Override
  public List<AttachmentDetails> listAttachments(final long inboxEntryId)
    throws ObjectNotFoundException, IllegalStateException, IOException {
    return executeGetRequest("/" + inboxEntryId + "/attachments", ListWrapper.class,
      ObjectNotFoundException.class, IllegalStateException.class)
      .getList(AttachmentDetails.class);
  }

  @Override
  public MIMEContent getAttachmentContent(final long inboxEntryId, final long attachmentId)
    throws ObjectNotFoundException, IllegalStateException, IOException {
    // Attachment content is read directly as MIMEContent, with no list wrapper involved.
    return executeGetRequest("/" + inboxEntryId + "/attachment/" + attachmentId,
      MIMEContent.class, ObjectNotFoundException.class, IllegalStateException.class);
  }

  /**
   * Joins ids with commas in the set's iteration order, e.g. {4,7} gives "4,7". An empty set gives
   * "", and a null set throws NullPointerException.
   */
  protected static String formatIdString(final Set<Long> ids) {
    final StringBuilder idString = new StringBuilder();
    final Iterator<Long> iterator = ids.iterator();
    while (iterator.hasNext()) {
      idString.append(iterator.next());
      // The separator is written only when another id follows, so the string never ends with a
      // comma.
      idString.append(iterator.hasNext() ? "," : "");
    }
    return idString.toString();
  }

  /**
   * Whatever formatQuery returns is appended directly, with no separator added here.
   */
  protected static String appendPageCommand(String url, final ClientPageCommand pageCommand) {
    url += pageCommand.formatQuery();
    return url;
  }

  /**
   * Marshals the transition into an in-memory XML string before wrapping it as the request body.
   */
  private static HttpEntity transitionToEntity(final Transition transition) throws IOException {
    final StringWriter writer = new StringWriter();
    JAXB.marshal(transition, writer);
    // The XML declares UTF-8, so it is sent in UTF-8.
    return new StringEntity(writer.toString(), Consts.UTF_8);
  }

  private static HttpEntity attachmentToEntity(final String filename, final String description,
    final InputStream content) throws IOException {
    // Field names are indexed attachments[0], so each request carries exactly one attachment.
    final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    builder.addPart("attachments[0].filename",
      new StringBody(filename, ContentType.DEFAULT_TEXT));
    // The description part is left out entirely when description is null.
    if (description != null) {
      builder.addPart("attachments[0].description",
        new StringBody(description, ContentType.DEFAULT_TEXT));
    }
    // Content is gzip-compressed before upload, and "empty" is the file name given to this part.
    builder.addPart("attachments[0].bytes",
      new InputStreamBody(GZip.compress(content), "empty"));
    return builder.build();
  }
}
