/*
 * Checks that XliffMultiplexer merges XLIFF documents keyed by entry id into one document and
 * splits that document back. xliff() builds a minimal XLIFF 1.2 document with one file and one
 * unit. The merged output is serialized and parsed again, so demultiplex works on a freshly parsed
 * document, as it would when reading from disk.
 */
package com.elnenex.blaise.translation.api.mux;

import static org.junit.Assert.assertEquals;

import com.elnenex.core.service.util.xml.DOM4J;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.Test;

public class XliffMultiplexerTest {

	/**
	 * The arguments are inserted without escaping, so callers pass plain text with no markup
	 * characters.
	 */
	private static Document xliff(String original, String source) {
		return DOM4J.parse("<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\"><file original=\"" + original
				+ "\" source-language=\"en-US\" datatype=\"plaintext\"><body><trans-unit id=\"1\"><source>" + source
				+ "</source></trans-unit></body></file></xliff>");
	}

	@Test
	public void multiplexThenDemultiplexGivesBackEachEntrysDocument() {
		// A LinkedHashMap keeps keys 12 and 7 in insertion order, which the file order checks
		// depend on: guide.xml under key 12 becomes tid12-guide.xml.
		Map<Long, Document> xliffs = new LinkedHashMap<>();
		xliffs.put(12L, xliff("guide.xml", "Open the lid."));
		xliffs.put(7L, xliff("manual.xml", "Close the lid."));
		// The expected forms come from separate documents, so changes the multiplexer makes to its
		// inputs cannot affect them.
		String expected12 = xliff("guide.xml", "Open the lid.").getRootElement().element("file").asXML();
		String expected7 = xliff("manual.xml", "Close the lid.").getRootElement().element("file").asXML();

		XliffMultiplexer multiplexer = new XliffMultiplexer();
		Document mux = DOM4J.parse(multiplexer.multiplex(xliffs).asXML());
		List<?> files = mux.getRootElement().elements("file");
		assertEquals(2, files.size());
		assertEquals("tid12-guide.xml", ((Element) files.get(0)).attributeValue("original"));
		assertEquals("tid7-manual.xml", ((Element) files.get(1)).attributeValue("original"));

		Map<Long, Document> demux = multiplexer.demultiplex(mux);
		assertEquals(2, demux.size());
		// Each key gets back its own file element, original name without the prefix, under an
		// xliff root.
		assertEquals(expected12, demux.get(12L).getRootElement().element("file").asXML());
		assertEquals(expected7, demux.get(7L).getRootElement().element("file").asXML());
		assertEquals("xliff", demux.get(7L).getRootElement().getName());
	}

	/**
	 * A file whose original has no tid prefix cannot be matched to an entry, so demultiplex
	 * throws.
	 */
	@Test(expected = RuntimeException.class)
	public void demultiplexRefusesAFileWithoutTaskId() {
		new XliffMultiplexer().demultiplex(xliff("guide.xml", "Open the lid."));
	}
}
