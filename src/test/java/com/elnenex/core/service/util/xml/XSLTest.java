/*
 * Runs stylesheets from the class path over a small person document. It checks that a default
 * parameter, a parameter the caller passes, and a chain of two stylesheets each give the expected
 * output.
 */
package com.elnenex.core.service.util.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Collections;

import org.junit.Test;

public class XSLTest {

	private static final String PERSON = "<person><first>Ada</first><last>Lovelace</last></person>";

	@Test
	public void transformsWithIncludedStylesheetParametersAndChains() {
		assertEquals("<greeting>Hello, Ada Lovelace</greeting>", XSL.transform(new StringReader(PERSON), "greet.xsl", null, null));
		assertEquals("<greeting>Welcome, Ada Lovelace</greeting>",
				XSL.transform(new StringReader(PERSON), "greet.xsl", Collections.singletonMap("greeting", "Welcome"), null));
		// In a chain, each stylesheet's output is the input of the next, so the greeting is built
		// first and then upper-cased.
		assertEquals("<shout>HELLO, ADA LOVELACE</shout>", XSL.transform(new StringReader(PERSON), new String[] {"greet.xsl", "shout.xsl"}, null, null));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesAParameterOfAnUnsupportedType() {
		XSL.transform(new StringReader(PERSON), "greet.xsl", Collections.singletonMap("greeting", new Object()), null);
	}
}
