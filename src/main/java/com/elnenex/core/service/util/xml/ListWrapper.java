package com.elnenex.core.service.util.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A wrapper for a List whose elements are all of the same type.
 * The serialised form of the list is a simplified XML form of the
 * list implemented using JAXB.
 */
@XmlRootElement(name = "list")
@XmlAccessorType(XmlAccessType.FIELD)
public class ListWrapper {

    /**
     * Each item is stored as its own JAXB XML string together with its runtime class.
     */
    @XmlElement(name = "element")
    private final List<Element> list = new ArrayList<>();

    /**
     * JAXB needs a no-argument constructor to unmarshal.
     */
    @SuppressWarnings("unused")
    private ListWrapper() {}

    /**
     * Build a ListWrapper.
     * @param list a list.
     */
    public ListWrapper(final Collection<?> list ) {
        // Items must be non-null and marshallable by JAXB. Iteration order of the collection is
        // kept.
        for (Object element: list) {
            this.list.add(new Element(element));
        }
    }

    /**
     * Get the list that this ListWrapper encloses.
     * @param wrappedClass the class of the elements.
     * @return a list.
     */
    public <WrappedType> List<WrappedType> getList(final Class<WrappedType> wrappedClass) {
        // wrappedClass is used only to cast; each item is unmarshalled with its own recorded
        // class.
        List<WrappedType> list = new ArrayList<>();
        for (Element element: this.list) {
            list.add(element.getElement(wrappedClass));
        }
        return list;
    }

    /**
     * Return the ListWrapper as an encoded string.
     * @return the encoded list.
     */
    public String marshal() {
        StringWriter writer = new StringWriter();
        JAXB.marshal(this, writer);
        return writer.toString();
    }

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    static class Element {

        /**
         * The recorded runtime class lets subclasses come back as themselves rather than as the
         * caller's type.
         */
        @XmlAttribute
        private Class<?> elementClass;

        private String encodedElement;

        @SuppressWarnings("unused")
        private Element() {}

        Element(final Object element) {
            this.elementClass = element.getClass();
            Writer writer = new StringWriter();
            JAXB.marshal(element, writer);
            this.encodedElement = writer.toString();
        }

        public <ElementType> ElementType getElement(final Class<ElementType> elementClass) {
            return elementClass.cast(JAXB.unmarshal(new StringReader(this.encodedElement), this.elementClass));
        }
    }
}
