package com.elnenex.workflow.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Fault thrown when an object is not the right state to call the method
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IllegalStateException extends Exception {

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

    private IllegalStateException() {
    }

    /**
     * This class is checked, unlike this package's IllegalArgumentException, so callers must
     * declare or catch it.
     */
    public IllegalStateException(String message) {
        this.message = message;
    }

}
