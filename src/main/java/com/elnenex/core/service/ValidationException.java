/*
 * Unchecked exception that keeps its message in a JAXB-mapped field; getMessage returns that field
 * rather than the message held by Throwable.
 */
package com.elnenex.core.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Fault thrown when data does not pass validation
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ValidationException extends RuntimeException {

    private String message;
    private static final long serialVersionUID = 6411961306563093142L;

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * Used by JAXB; the message stays null until it is unmarshalled.
     */
    private ValidationException() {
    }

    public ValidationException(String message) {
        this.message = message;
    }

}
