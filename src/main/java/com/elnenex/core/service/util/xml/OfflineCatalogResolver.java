package com.elnenex.core.service.util.xml;

import java.io.IOException;

import org.apache.xml.resolver.tools.CatalogResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An entity resolver which resolves references using a local catalogue,
 * but which refuses to fetch unresolved HTTP system identifiers.
 * @see EntityResolver
 */
public class OfflineCatalogResolver implements EntityResolver {

	/**
	 * One catalogue resolver is shared by all instances.
	 */
	private static final CatalogResolver CATALOG_RESOLVER = new CatalogResolver();

	@Override
    public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException, IOException {
		InputSource resolved = CATALOG_RESOLVER.resolveEntity(publicId, systemId);
		// A catalogue miss on an "http" or "https" system identifier fails instead of reaching the
		// network. Other misses return null, leaving the parser's default handling in place.
		// systemId must be non-null when the catalogue has no match.
		if (resolved == null && systemId.startsWith("http")) {
			throw new IOException("Not accessible offline: " + systemId);
		}
	    return resolved;
    }
}
