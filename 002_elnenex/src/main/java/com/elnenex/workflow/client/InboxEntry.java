package com.elnenex.workflow.client;

import com.elnenex.client.IdentifiedDetails;
import com.elnenex.core.model.util.Classes;

import java.util.Date;

/**
 * Inbox entry abstract class
 * 
 */
public abstract class InboxEntry extends IdentifiedDetails {

    private String workflowId;
    private Date workflowStartDate;
    private State state;
    private boolean group;
    private Date dueDate;
    private String description;
    private int attachmentsNumber;
    private long relatedObjectId;
    private String relatedObjectClassname;

    public String getWorkflowId() {
        return workflowId;
    }

    public Date getWorkflowStartDate() {
        // A copy is returned so callers cannot change the stored date.
        return (workflowStartDate != null ? (Date) workflowStartDate.clone() : null);
    }

    public State getState() {
        return state;
    }

    /**
     * Set a new state for the inbox entry request
     * 
     * @param state
     *            Inbox entry request state
     */
    public void setState(State state) {
        // State is the only field that can change after construction.
        this.state = state;
    }

    public boolean isGroup() {
        return group;
    }

    public String getDescription() {
        return description;
    }

    public int getAttachmentsNumber() {
        return attachmentsNumber;
    }

    public long getRelatedObjectId() {
        return relatedObjectId;
    }

    public Class<?> getRelatedObjectClass() {
        // The class is resolved from its stored name on every call.
        return Classes.forName(relatedObjectClassname);
    }

    public Date getDueDate() {
        return (dueDate != null ? (Date) dueDate.clone() : null);
    }

    /**
     * Left for subclasses that are created empty by binding.
     */
    protected InboxEntry() {
    }

    protected InboxEntry(long id) {
        super(id);
    }

    protected InboxEntry(long id, String workflowId, Date workflowStartDate, State state, boolean group, String description,
            int attachmentsNumber, long relatedObjectId, String relatedObjectClassname, Date dueDate) {
        super(id);

        this.workflowId = workflowId;
        // Both dates are copied on the way in so a caller's later changes do not leak into the
        // entry.
        this.workflowStartDate = (workflowStartDate != null ? (Date) workflowStartDate.clone() : null);
        this.state = state;
        this.description = description;
        this.attachmentsNumber = attachmentsNumber;
        this.relatedObjectId = relatedObjectId;
        this.relatedObjectClassname = relatedObjectClassname;
        this.group = group;
        this.dueDate = (dueDate != null ? (Date) dueDate.clone() : null);
    }

    /**
     * Equality and hashing come from IdentifiedDetails alone. State, dates and description are
     * ignored.
     */
    @Override
    public boolean equals(Object object) {
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
