/*
 * Checked exception whose message is kept in its own field, so JAXB field access can marshal it;
 * getMessage returns that field, not the message held by Throwable.
 */
package com.elnenex.core.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Fault thrown when a requested object does not exist
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjectNotFoundException extends Exception {

    private String message;
    private static final long serialVersionUID = -3785402127380315582L;

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * Used by JAXB; the message stays null until it is unmarshalled.
     */
    private ObjectNotFoundException() {
    }

    public ObjectNotFoundException(String message) {
        this.message = message;
    }

}
