package com.elnenex.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Exception thrown when accessing an object with insufficient privileges.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AccessDeniedException extends RuntimeException {

	private Object objectId;
	
	public Object getObjectId() {
		return objectId;
	}

	private static final long serialVersionUID = -8663554888333595125L;

	/**
	 * Required by JAXB.
	 */
	private AccessDeniedException() {
	}
	
	/**
	 * Creates new exception.
	 * @param objectId Id of the object.
	 */
	public AccessDeniedException(final Object objectId) {
		this.objectId = objectId;
	}

	@Override
	public String getMessage() {
		// Built from objectId on every call, so instances created through the JAXB constructor
		// still give a message; a null id prints as "null".
		return "Access denied to object with id " + this.objectId;
	}
}
