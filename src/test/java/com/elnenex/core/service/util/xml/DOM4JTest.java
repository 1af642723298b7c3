/*
 * Checks the DOM4J helper: XPath selection with namespace prefixes bound for each call,
 * mixed-content output, removal and replacement of nodes, namespace cleanup, parse errors, and the
 * resolvers used by the parser and by XSL transforms. Most tests build their documents in the
 * XLIFF namespace, and one adds a second namespace for notes.
 */
package com.elnenex.core.service.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elnenex.core.service.ValidationException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.XMLEvent;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class DOM4JTest {

	private static final URI XLIFF = URI.create("urn:oasis:names:tc:xliff:document:1.2");
	private static final URI NOTES = URI.create("urn:example:notes");

	@Test
	public void selectsReplacesAndRemovesNodes() {
		// The document uses XLIFF as its default namespace, so the XPath needs a prefix bound to
		// it ("x") even though the XML has none. The note element sits in the second namespace so
		// that it can be removed later.
		Document document = DOM4J.parse("<xliff xmlns=\"" + XLIFF + "\" xmlns:n=\"" + NOTES + "\"><file original=\"a\"><n:note>x</n:note>"
				+ "<body><trans-unit id=\"1\"><source>Open <b>the</b> lid.</source></trans-unit></body></file></xliff>");
		Element file = DOM4J.selectElement(document, "/x:xliff/x:file", "x", XLIFF);
		assertEquals("a", file.attributeValue("original"));
		assertEquals(1, DOM4J.selectChildElements(file, "note", NOTES).size());
		// A path that matches nothing gives null rather than an exception.
		assertNull(DOM4J.selectElement(document, "//x:missing", "x", XLIFF));
		Element source = DOM4J.selectElement(document, "//x:source", Collections.singletonMap("x", XLIFF));
		// Passing true returns the inner markup as text, and the test expects the b child to carry
		// its namespace declaration in that text.
		assertEquals("Open <b xmlns=\"" + XLIFF + "\">the</b> lid.", DOM4J.getMixedContent(source, true));

		// Removing the namespace drops the note element and, as the asXML check shows, every
		// declaration of that namespace as well.
		DOM4J.removeNodesForNamespace(document, NOTES);
		assertEquals(0, DOM4J.selectChildElements(file, "note", NOTES).size());
		assertTrue(!document.asXML().contains(NOTES.toString()));

		// node(0) is the leading text "Open ". Replacing it leaves the b element and the trailing
		// text as they were.
		DOM4J.replaceNode(source.node(0), DocumentHelper.createText("Close "));
		assertEquals("Close <b xmlns=\"" + XLIFF + "\">the</b> lid.", DOM4J.getMixedContent(source, true));
		DOM4J.removeNodes(document, "//x:trans-unit", "x", XLIFF);
		assertEquals(0, DOM4J.selectElements(document, "//x:trans-unit", "x", XLIFF).size());
	}

	@Test
	public void cleanNamespacesGivesEveryOtherNamespaceItsOwnValidPrefix() {
		// The child elements use namespace URIs of several shapes, including an empty one on b.
		// After cleaning, writing and parsing again, each element must keep its URI in order, and
		// the root must still be in XLIFF.
		Document cleaned = DOM4J.parse(DOM4J.cleanNamespaces(DOM4J.parse("<xliff xmlns=\"" + XLIFF + "\"><a xmlns=\"http://a.example/ns/\"/><b xmlns=\"\"/>"
				+ "<c xmlns=\"http://c.example/group\"/><d xmlns=\"http://d.example/group\"/><e xmlns=\"urn:example:e:1.0\"/><f xmlns=\"http://f.example/ns#v1\"/></xliff>")).asXML());
		List<String> uris = new ArrayList<>();
		for (Object child : cleaned.getRootElement().elements()) {
			uris.add(((Element) child).getNamespaceURI());
		}
		assertEquals(Arrays.asList("http://a.example/ns/", "", "http://c.example/group", "http://d.example/group", "urn:example:e:1.0", "http://f.example/ns#v1"), uris);
		assertEquals(XLIFF.toString(), cleaned.getRootElement().getNamespaceURI());
	}

	@Test
	public void parseRefusesNonXmlAndUnresolvableRemoteEntities() {
		try {
			// Text that is not XML and a DTD on a remote host both end in ValidationException. The
			// remote DTD is not fetched, and its message names the offline failure.
			DOM4J.parse("not xml");
			fail();
		} catch (ValidationException e) {
			assertTrue(e.getMessage() != null);
		}
		try {
			DOM4J.parse("<!DOCTYPE html SYSTEM \"http://example.invalid/x.dtd\"><html/>");
			fail();
		} catch (ValidationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Not accessible offline"));
		}
	}

	@Test
	public void offlineResolverLeavesLocalMissesToTheParser() throws IOException, org.xml.sax.SAXException {
		// For a local file the resolver returns null, which tells the SAX parser to resolve the
		// entity by its own default means.
		assertNull(new OfflineCatalogResolver().resolveEntity(null, "file:///tmp/x.dtd"));
	}

	@Test
	public void dtdReplacerPutsTheNewDtdAfterTheProlog() throws Exception {
		// The reader is expected to give the start of the document first, then the injected DTD
		// event, then the first element.
		XMLEvent dtd = XMLEventFactory.newInstance().createDTD("<!DOCTYPE doc SYSTEM \"local.dtd\">");
		XMLEventReader reader = new DTDReplacer(XMLInputFactory.newInstance().createXMLEventReader(
				new StringReader("<?xml version=\"1.0\"?><doc/>")), dtd);
		assertTrue(reader.nextEvent().isStartDocument());
		assertEquals(dtd, reader.nextEvent());
		assertTrue(reader.nextEvent().isStartElement());
	}

	@Test
	public void resourceResolverFindsRelativeStylesheetsOnTheClassPath() throws Exception {
		// The href is resolved against the base, so "../xsl/names.xsl" from "/xsl/greet.xsl"
		// becomes "/xsl/names.xsl" and is read from the class path.
		javax.xml.transform.stream.StreamSource source = (javax.xml.transform.stream.StreamSource) new ResourceURIResolver().resolve("../xsl/names.xsl", "/xsl/greet.xsl");
		assertEquals("/xsl/names.xsl", source.getSystemId());
		assertTrue(new String(source.getInputStream().readAllBytes()).contains("full-name"));
	}
}
