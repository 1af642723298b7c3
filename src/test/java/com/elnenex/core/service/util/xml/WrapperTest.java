/*
 * Checks that list and map wrappers survive a trip through XML with JAXB: each wrapper is
 * marshalled to a string and read back as its own class. The entries inside are asked for as
 * InboxEntry, yet they must come back as the TranslationInboxEntry subclass with their fields
 * intact.
 */
package com.elnenex.core.service.util.xml;

import static org.junit.Assert.assertEquals;

import com.elnenex.core.model.i18n.Locale;
import com.elnenex.translation.client.TranslationStatisticsDetails;
import com.elnenex.translation.client.workflow.TranslationInboxEntry;
import com.elnenex.workflow.client.InboxEntry;
import com.elnenex.workflow.client.State;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.junit.Test;

public class WrapperTest {

	/**
	 * One entry shared by both tests. Its dates are exact millisecond values, 0 and one day, so
	 * they compare equal after the round trip.
	 */
	private static final TranslationInboxEntry ENTRY = new TranslationInboxEntry(5, "TRANSLATION", new Date(0), new State("to-translate"), true,
			"User guide", 1, 99, "com.example.Document", "document", 3, Locale.en_US, Locale.de_DE, new Date(86400000L), false, "Agency", 12);

	private static <T> T roundTrip(Object wrapper, Class<T> wrapperClass) {
		// The helper picks the marshal method by checking which wrapper it was given, and
		// JAXB.unmarshal then reads the string back into the requested class.
		return JAXB.unmarshal(new java.io.StringReader(wrapper instanceof ListWrapper ? ((ListWrapper) wrapper).marshal() : ((MapWrapper) wrapper).marshal()), wrapperClass);
	}

	@Test
	public void listWrapperGivesBackTheEntryAsItsOwnClass() {
		List<InboxEntry> entries = roundTrip(new ListWrapper(Arrays.asList(ENTRY)), ListWrapper.class).getList(InboxEntry.class);
		// This cast fails if the wrapper gave back only the base class.
		TranslationInboxEntry entry = (TranslationInboxEntry) entries.get(0);
		assertEquals(5, entry.getId());
		assertEquals("to-translate", entry.getState().getId());
		assertEquals(Locale.de_DE, entry.getTargetLocale());
		assertEquals("com.example.Document", entry.getRelatedObjectClassName());
		assertEquals(new Date(86400000L), entry.getDueDate());
	}

	@Test
	public void mapWrapperGivesBackKeysAndValuesIncludingLists() {
		TranslationStatisticsDetails statistics = new TranslationStatisticsDetails(5);
		statistics.setNewSentencesWords(17);
		Map<InboxEntry, TranslationStatisticsDetails> map = roundTrip(new MapWrapper(Collections.singletonMap(ENTRY, statistics)), MapWrapper.class)
				.getMap(InboxEntry.class, TranslationStatisticsDetails.class);
		Map.Entry<InboxEntry, TranslationStatisticsDetails> entry = map.entrySet().iterator().next();
		assertEquals("User guide", entry.getKey().getDescription());
		assertEquals(17, entry.getValue().getNewSentencesWords());

		// A value that is itself a list must come back as a list of equal states, in the same
		// order.
		Map<String, List> lists = roundTrip(new MapWrapper(Collections.singletonMap("TRANSLATION-to-translate", Arrays.asList(new State("a"), new State("b")))), MapWrapper.class)
				.getMap(String.class, List.class);
		assertEquals(Arrays.asList(new State("a"), new State("b")), lists.get("TRANSLATION-to-translate"));
	}
}
