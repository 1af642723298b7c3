package com.elnenex.workflow.client;

import com.elnenex.client.IdentifiedDetails;
import com.elnenex.core.model.util.Classes;

import java.util.Date;

/**
 * Details of an inbox entry of a workflow instance.
 * These correspond to tasks in the inbox.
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

	/**
	 * Gets the String ID of the related workflow.
	 * @return the workflow ID.
	 */
	public String getWorkflowId() {
		return workflowId;
	}
	
	/**
	 * Gets the workflow instance start date.
	 * @return the date or <code>null</code>.
	 */
	public Date getWorkflowStartDate() {
		// Returns a copy so callers cannot change the stored date through the returned object. A
		// null date stays null.
		return workflowStartDate != null ? (Date) workflowStartDate.clone() : null;
	}
	
	/**
	 * Gets the current workflow state.
	 * @return the state.
	 */
	public State getState() {
		return state;
	}
	
	/**
	 * Sets the current workflow state.
	 * @param state the state.
	 */
	public void setState(State state) {
		this.state = state;
	}

	/**
	 * Indicates if the workflow is related to a <em>group</em>.
	 * @return <code>true</code> if the workflow is related to a group,
	 * <code>false</code> if it is related to a user.
	 */
	public boolean isGroup() {
		return group;
	}
	
	/**
	 * Gets the workflow instance description.
	 * @return the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the number of attachments for this workflow.
	 * @return the attachments number.
	 */
	public int getAttachmentsNumber() {
		return attachmentsNumber;
	}

	/**
	 * Gets the related object ID.
	 * @return the ID.
	 */
	public long getRelatedObjectId() {
		return relatedObjectId;
	}

	/**
	 * Gets the related object class.
	 * @return the class.
	 */
	public Class<?> getRelatedObjectClass() {
		// The class is looked up from the stored name on every call and is not cached.
		return Classes.forName(relatedObjectClassname);
	}
	
	/**
	 * Gets the related object class name.
	 * @return the class name.
	 */
	public String getRelatedObjectClassName() {
		return relatedObjectClassname;
	}

	/**
	 * Gets the due date of the task.
	 * @return the date or <code>null</code>.
	 */
	public Date getDueDate() {
		return dueDate != null ? (Date) dueDate.clone() : null;
	}

	// XML constructor
	protected InboxEntry() { }
	
	/**
	 * Every field except the ID keeps its default: null, 0 or false.
	 */
	protected InboxEntry(long id) {
		super(id);
	}

	protected InboxEntry(long id,
			String workflowId,
			Date workflowStartDate,
			State state,
			boolean group,
			String description,
			int attachmentsNumber,
			long relatedObjectId,
			String relatedObjectClassname,
			Date dueDate
			) {
		super(id);
		this.workflowId = workflowId;
		// Both dates are copied on the way in, so later changes to the caller's Date objects do
		// not reach this entry.
		this.workflowStartDate = workflowStartDate != null ? (Date) workflowStartDate.clone() : null;
		this.state = state;
		this.description = description;
		this.attachmentsNumber = attachmentsNumber;
		this.relatedObjectId = relatedObjectId;
		this.relatedObjectClassname = relatedObjectClassname;
		this.group = group;
		this.dueDate = dueDate != null ? (Date) dueDate.clone() : null;
	}

	/**
	 * Equality and hashing come entirely from IdentifiedDetails. Entries are used as keys in the
	 * translation result maps, so the two methods must stay consistent.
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
