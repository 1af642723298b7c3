/*
 * Holds one name with a value of any type, exposed read-only through getters; JAXB writes the name
 * as an XML attribute and the value as a child element, reading fields directly.
 */
package com.elnenex.core.model.util;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A name and its value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NameValuePair implements Serializable {

    @XmlAttribute
    private String name;
    private Object value;

    private static final long serialVersionUID = -5215398296165386573L;

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /**
     * No-argument constructor for JAXB, which creates the object first and fills the fields
     * afterwards.
     */
    private NameValuePair() {
    }

    public NameValuePair(String name, Object value) {
        this.name = name;
        this.value = value;
    }

}
