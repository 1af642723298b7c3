/*
 * Exercises small helpers of the client library: natural ordering of names, paging, string
 * formatting, reflection, unwrapping of exception causes, MIME types and locales, and enum-typed
 * workflow parameters. Each test builds its own input, so the tests share no state.
 */
package com.elnenex.core.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elnenex.core.model.i18n.Country;
import com.elnenex.core.model.i18n.Language;
import com.elnenex.core.model.i18n.Locale;
import com.elnenex.core.model.i18n.WritingMode;
import com.elnenex.core.service.util.Exceptions;
import com.elnenex.core.service.util.Paging;
import com.elnenex.translation.client.util.AlphaNumericComparator;
import com.elnenex.workflow.client.Parameter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UtilitiesTest {

	@Test
	public void alphaNumericComparatorOrdersNumbersByValue() {
		// With false the comparator ignores case and compares digit runs by value. So "File2"
		// lands between "file1" and "file2b", and "file10" comes last instead of right after
		// "file1" as plain string order would put it.
		List<String> names = new ArrayList<>(Arrays.asList("file10", "File2", "file1", "file2b"));
		Collections.sort(names, new AlphaNumericComparator(false));
		assertEquals(Arrays.asList("file1", "File2", "file2b", "file10"), names);
		// With true, case matters and the capitalised name sorts first. With false, the two names
		// compare as equal.
		assertTrue(new AlphaNumericComparator(true).compare("File2", "file2") < 0);
		assertEquals(0, new AlphaNumericComparator(false).compare("File2", "file2"));
	}

	@Test
	public void pagingCutsContentIntoPages() {
		List<Integer> content = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
		// Ten items in pages of 4 give pages of 4, 4 and 2. A page size larger than the content
		// gives a single page. Empty content gives no pages at all, not one empty page.
		assertEquals(Arrays.asList(Arrays.asList(1, 2, 3, 4), Arrays.asList(5, 6, 7, 8), Arrays.asList(9, 10)), Paging.getPages(content, 4));
		assertEquals(Collections.singletonList(content), Paging.getPages(content, 50));
		assertEquals(0, Paging.getPages(Collections.emptyList(), 4).size());
	}

	@Test
	public void stringHelpers() {
		// Runs of whitespace collapse to one space and the ends are trimmed. In the camel case
		// split, a run of capitals stays together as one word and the digit becomes a word of its
		// own.
		assertEquals("a b", Strings.normalise(" a\t\tb \n"));
		assertEquals("get_HTTP_Response_2", Strings.camelCaseToWordSeparator("getHTTPResponse2", "_"));
		assertEquals("en_US,x", Strings.asCommaSeparated(Arrays.asList(Locale.en_US, "x")));
		assertEquals("a, b", new DelimitedStringBuilder(", ").append("a").append((Object) "b").toString());
	}

	/**
	 * Base and Derived each declare one private field. The expected result of listFields puts the
	 * subclass's own field before the inherited one.
	 */
	static class Base {
		private String name = "base";
	}

	static class Derived extends Base {
		private int size = 3;
	}

	@Test
	public void reflectionReachesPrivateAndInheritedFields() throws Exception {
		List<Field> fields = Classes.listFields(Derived.class);
		assertEquals(Arrays.asList("size", "name"), Arrays.asList(fields.get(0).getName(), fields.get(1).getName()));
		// newInstance creates a Derived, and setFieldValue then writes the private field that
		// Derived inherits from Base.
		Derived derived = Reflection.newInstance(Derived.class);
		Reflection.setFieldValue(derived, "name", "changed");
		assertEquals("changed", Reflection.getFieldValue(derived, "name", String.class));
		assertSame(Derived.class, Classes.forName(Derived.class.getName()));
	}

	@Test
	public void throwMatchingCauseFindsTheWrappedException() {
		IOException cause = new IOException("disk");
		try {
			// The IOException sits two wrappers deep, and the test expects that very instance to
			// be thrown, not a wrapper around it.
			Exceptions.throwMatchingCause(new RuntimeException(new IllegalStateException(cause)), IOException.class);
			fail();
		} catch (Exception e) {
			assertSame(cause, e);
		}
		assertTrue(Exceptions.getStackTrace(cause).startsWith("java.io.IOException: disk"));
	}

	@Test
	public void mimeTypesAndLocales() {
		// The extension lookup is expected to ignore case. The locale checks expect English with
		// Canada to give en_US, en_GB to fall back to en_US, and Country.get to accept
		// three-letter codes.
		assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", MimeType.getMimeTypeForFileExtension("DOCX"));
		assertEquals("dmg", MimeType.getFileExtensionForMimeType(MimeType.BINARY));
		assertEquals(Locale.en_US, Locale.get(Language.en, Country.CA));
		assertEquals(Locale.en_US, Locale.en_GB.getFallback());
		assertEquals("zh-TW", Locale.zh_TW.getRFC4646Code());
		assertEquals(Country.DE, Country.get("DEU"));
		assertEquals(Country.RO, Country.get("ROU"));
		assertEquals(WritingMode.LR_TB, Locale.de_DE.getWritingMode());
	}

	enum Priority { LOW, HIGH }

	@Test
	public void enumParameterOffersItsConstantsAndGivesBackTheChosenOne() {
		// Passing an enum class makes the parameter offer one choice per constant, in declaration
		// order. A value set by its constant's name is read back as the constant itself, and a
		// value of type Long is refused with the client's own IllegalArgumentException.
		Parameter parameter = new Parameter("priority", true, false, Priority.class);
		assertEquals(Arrays.asList("LOW", "HIGH"), Arrays.asList(parameter.getValuesChoices().get(0).getValue(), parameter.getValuesChoices().get(1).getValue()));
		parameter.setValue("HIGH");
		assertSame(Priority.HIGH, parameter.getEnumValue());
		try {
			parameter.setValue(1L);
			fail();
		} catch (com.elnenex.workflow.client.IllegalArgumentException e) {
			assertEquals("Invalid value type", e.getMessage());
		}
	}
}
