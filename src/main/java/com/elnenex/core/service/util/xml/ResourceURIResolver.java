package com.elnenex.core.service.util.xml;

import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * A URIResolver for use when a Transformer reads XSLs included and imported using relative URLs.
 * The URIs supplied by Transformer are expected to be relative paths, and not full URLs. The system
 * ID of the resulting stream is set to the resolved relative path, not the original URL.
 */
public class ResourceURIResolver implements URIResolver {

    /**
     * Build a URIResolver.
     */
    public ResourceURIResolver() {
        super();
    }

    @Override
    public Source resolve(final String href, final String base) {
        String path = href;
        String absoluteLocation = base;
        // Each leading "../" drops one trailing segment from base. base may be null only when href
        // has no leading "../".
        while (path.startsWith("../")) {
            path = path.substring(3);
            absoluteLocation = absoluteLocation.substring(0, absoluteLocation.lastIndexOf('/'));
        }
        absoluteLocation = (absoluteLocation == null) ? "" : absoluteLocation;
        absoluteLocation = (absoluteLocation.lastIndexOf('/') == absoluteLocation.length() - 1) ?
                absoluteLocation : absoluteLocation.substring(0, absoluteLocation.lastIndexOf('/'));
        path = (absoluteLocation.startsWith("file://")) ?
                absoluteLocation.substring(7) + "/" + path :
                    absoluteLocation + "/" + path;
        // Any path that still contains a colon has its first three characters dropped.
        path = (path.indexOf(':') != -1) ?
                path.substring(3) :
                    path;
        Source source = new StreamSource(getResource(path));
        source.setSystemId(getSystemId(path));
        return source;
    }

    /**
     * Get a stream to read a resource given its path from the class loader.
     * @param path the path.
     * @return a stream to read the resource.
     */
    protected InputStream getResource(final String path) {
        // A path starting with '/' is read from the class path root; others are relative to this
        // class's package. A missing resource gives null.
        return ResourceURIResolver.class.getResourceAsStream(path);
    }

    /**
     * Get the system ID of a resource given its path.
     * @param path the path.
     * @return the system ID, which is the path itself.
     */
    static String getSystemId(final String path) {
        // The system ID is the resolved path, so the stylesheet's own relative includes resolve
        // against it.
        return path;
    }
}
