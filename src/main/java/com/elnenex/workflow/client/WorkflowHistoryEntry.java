/*
 * Records one past inbox item: its start and end times, its state, the user, and optionally its
 * workflow id and number of attachments. Dates are cloned when stored and again when returned, so
 * a caller cannot change the recorded times through a Date it holds. Workflow id and attachment
 * count can still be changed later through setters.
 */
package com.elnenex.workflow.client;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Workflow history entry: content of past inbox item
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowHistoryEntry implements Serializable {

    @XmlAttribute
    private Date startTime;
    private State state;
    private String username;
    @XmlAttribute
    private Date endTime;
    private String workflowId;
    /**
     * Stays 0 when the four-argument constructor is used and setNumberOfAttachments is never
     * called.
     */
    private int numberOfAttachments = 0;

    private static final long serialVersionUID = 2627555052795561499L;

    /**
     * Returns a fresh copy on each call, and null when no start time was recorded.
     */
    public Date getStartTime() {
        return (startTime != null ? (Date) startTime.clone() : null);
    }

    public State getState() {
        return state;
    }

    public String getUsername() {
        return username;
    }

    public Date getEndTime() {
        return (endTime != null ? (Date) endTime.clone() : null);
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public int getNumberOfAttachments() {
        return numberOfAttachments;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public void setNumberOfAttachments(int numberOfAttachments) {
        this.numberOfAttachments = numberOfAttachments;
    }

    /**
     * No-argument constructor for JAXB, which then sets the fields directly.
     */
    private WorkflowHistoryEntry() {
    }

    public WorkflowHistoryEntry(Date startTime, State state, String username, Date endTime) {
        // A null start time stays null; any other value is stored as a copy.
        this.startTime = (startTime == null ? null : (Date) startTime.clone());
        this.state = state;
        this.username = username;
        this.endTime = (endTime != null ? (Date) endTime.clone() : null);
    }

    public WorkflowHistoryEntry(Date startTime, State state, String username, Date endTime, String workflowId, int numberOfAttachments) {
        // Delegates so the same null handling and date copying apply before the two extra fields
        // are set.
        this(startTime, state, username, endTime);
        this.workflowId = workflowId;
        this.numberOfAttachments = numberOfAttachments;
    }

}
