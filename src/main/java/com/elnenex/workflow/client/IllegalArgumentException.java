package com.elnenex.workflow.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Fault thrown when an invalid argument (or parameter) is passed to a method
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IllegalArgumentException extends RuntimeException {

    /**
     * The message is stored here rather than passed to super, so it is bound as a field.
     * getMessage is overridden because the inherited message stays null.
     */
    private String message;
    private static final long serialVersionUID = 4770888880998173178L;

    @Override
    public String getMessage() {
        return message;
    }

    private IllegalArgumentException() {
    }

    public IllegalArgumentException(String message) {
        this.message = message;
    }

}
