/*
 * Checks the query strings that page commands build and how URIs.resolve encodes them onto a base
 * URI.
 */
package com.elnenex.client;

import static org.junit.Assert.assertEquals;

import com.elnenex.core.model.i18n.Locale;
import com.elnenex.core.service.util.URIs;
import com.elnenex.translation.client.TranslationPageCommand;

import java.net.URI;

import org.junit.Test;

public class ClientPageCommandTest {

	@Test
	public void formatQueryWritesOnlyWhatIsSet() {
		// The base command always writes sortingOrderDesc, and TranslationPageCommand adds a
		// default sort by id.
		assertEquals("?sortingOrderDesc=false", new ClientPageCommand().formatQuery());
		assertEquals("?sortingOrderDesc=false&sortingOrderBy=id", new TranslationPageCommand().formatQuery());
		TranslationPageCommand command = new TranslationPageCommand(2, 20);
		command.sortByTargetLocale();
		command.setSortDesc(true);
		command.setDescriptionFilter("user guide");
		// Setting a filter to null removes it, so no description filter appears, and sorting by
		// target locale replaces the id sort.
		command.setDescriptionFilter(null);
		command.setSourceLocaleFilter(Locale.en_US);
		command.setRelatedObjectIdFilter(42);
		assertEquals("?sortingOrderDesc=true&pagingCurrentPage=2&pagingPageSize=20&sortingOrderBy=workflowObject.targetLocale"
				+ "&filteringTextEqualsFilters[workflowObject.sourceLocale]=en_US&filteringLongFilters[workflowObject.objectId]=42",
				command.formatQuery());
	}

	@Test
	public void resolveEncodesEachQueryNameAndValue() throws Exception {
		TranslationPageCommand command = new TranslationPageCommand();
		command.setDescriptionFilter("user guide, 100% [draft]");
		// Each name and value is form-encoded (space as +, comma %2C, percent %25, brackets %5B
		// and %5D) while "=" and "&" still separate the pairs. The base path keeps /app, so the
		// relative path is added after it and does not replace its last segment.
		URI uri = URIs.resolve("workflow/service/1_0/inbox" + command.formatQuery(), URI.create("http://host:8080/app"));
		assertEquals("http://host:8080/app/workflow/service/1_0/inbox?sortingOrderDesc=false&sortingOrderBy=id"
				+ "&filteringTextLikeFilters%5BworkflowObject.description%5D=user+guide%2C+100%25+%5Bdraft%5D", uri.toString());
		assertEquals("/app/workflow/service/1_0/inbox", uri.getPath());
		assertEquals("http://host:8080/app/workflow/service/1_0/states", URIs.resolve("workflow/service/1_0/states", URI.create("http://host:8080/app")).toString());
	}
}
