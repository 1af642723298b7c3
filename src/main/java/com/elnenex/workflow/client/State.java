/*
 * Names an inbox entry's request state by a string id and carries name/value properties alongside
 * it. Two states are equal when their ids match, whatever their properties hold, and hashCode uses
 * the id alone to agree with that.
 */
package com.elnenex.workflow.client;

import com.elnenex.core.model.util.NameValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Inbox entry request state
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class State implements Serializable {

    @XmlAttribute
    private String id;
    @XmlElementWrapper
    @XmlElement(name = "property")
    private final List<NameValuePair> properties = new ArrayList<>();

    private static final long serialVersionUID = -8554990611498641013L;

    public String getId() {
        return id;
    }

    /**
     * Returns the live list, so callers can add or remove properties of this state.
     */
    public List<NameValuePair> getProperties() {
        return properties;
    }

    /**
     * Used by JAXB; properties still starts empty through its field initializer.
     */
    private State() {
    }

    /**
     * @param id
     *            State id
     */
    public State(String id) {
        this.id = id;
    }

    /**
     * @param id
     *            State id
     * @param properties
     *            Properties associated with this state
     */
    public State(String id, List<NameValuePair> properties) {
        this.id = id;

        // A null list leaves properties empty; otherwise its elements are copied into the final
        // list, so later changes to the caller's list do not appear here.
        if (properties != null) {
            this.properties.addAll(properties);
        }
    }

    @Override
    public boolean equals(Object object) {
        // Accepts any object whose class is this class or a subclass, then compares ids with
        // Objects.equals, so two states with null ids are equal.
        return (object != null && getClass().isAssignableFrom(object.getClass()) && Objects.equals(getId(), ((State) object).getId()));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

}
