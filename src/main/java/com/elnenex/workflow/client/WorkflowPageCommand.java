/*
 * Configures paged queries over workflow inbox entries by naming entity property paths to filter
 * and sort on, and hands those choices to ClientPageCommand. Both constructors start with the sort
 * set to the id property. Every public method is typed to return ClientPageCommand, so chaining
 * after one of them loses subclass methods such as the locale ones in TranslationPageCommand.
 */
package com.elnenex.workflow.client;

import com.elnenex.client.ClientPageCommand;

public class WorkflowPageCommand extends ClientPageCommand {
	
	protected static final String ID = "id";
	protected static final String DESCRIPTION = "workflowObject.description";
	protected static final String RELATED_OBJECT_ID = "workflowObject.objectId";
	protected static final String DUE_DATE = "workflowObject.dueDate";
	protected static final String CREATION_DATE = "creationDate";

	public WorkflowPageCommand() {
		// The paging constructor sets the same default again after super because it does not chain
		// to this constructor.
		setSortBy(ID);
	}
	
	public WorkflowPageCommand(int pageIndex, int pageSize) {
		super(pageIndex, pageSize);
		setSortBy(ID);
	}
	
	public ClientPageCommand setDescriptionFilter(String descriptionFilter) {
		// Description uses a like match, unlike the class name filter below, which uses text
		// equality.
		return addTextLikeFilter(DESCRIPTION, descriptionFilter);
	}
	
	public ClientPageCommand setRelatedObjectIdFilter(long relatedObjectIdFilter) {
		// The id is matched as a long value, not as text.
		return addLongFilter(RELATED_OBJECT_ID, relatedObjectIdFilter);
	}

	/**
	 * Sort by description.
	 * @return this.
	 */
	public ClientPageCommand sortByDescription() {
		return setSortBy(DESCRIPTION);
	}
	
	public ClientPageCommand sortByRelatedObjectId() {
		return setSortBy(RELATED_OBJECT_ID);
	}
	
	public ClientPageCommand sortById() {
		return setSortBy(ID);
	}
	
	public ClientPageCommand sortByDueDate() {
		return setSortBy(DUE_DATE);
	}
	
	public ClientPageCommand sortByCreationDate() {
		return setSortBy(CREATION_DATE);
	}
	
	protected static final String OBJECT_CLASSNAME = "workflowObject.objectClassname";

	public ClientPageCommand setObjectClassnameFilter(String className) {
		// The value returned by addTextEqualsFilter is dropped, and this is returned instead.
		addTextEqualsFilter(OBJECT_CLASSNAME, className);
		return this;
	}
}
