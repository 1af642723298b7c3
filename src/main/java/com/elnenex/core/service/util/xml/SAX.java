package com.elnenex.core.service.util.xml;

import java.io.Reader;

import javax.xml.transform.sax.SAXSource;

import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * A utility class for SAX readers and sources, which resolve entities offline.
 */
public class SAX {

    private SAX() {}

    /**
     * Get a new DOM4J reader, which resolves entities with the {@link OfflineCatalogResolver}.
     * @return the reader.
     */
    public static SAXReader getReader() {
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(new OfflineCatalogResolver());
        return reader;
    }

    /**
     * Get a source to read a document from.
     * @param reader the document.
     * @return the source.
     */
    public static SAXSource getSource(final Reader reader) {
        return new SAXSource(new InputSource(reader));
    }
}
