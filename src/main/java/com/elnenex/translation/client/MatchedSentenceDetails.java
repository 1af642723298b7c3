/*
 * Holds one translation-memory match as a JAXB value: the public constructor sets all three fields
 * once, the getters read them back, and field access lets JAXB read and write the private fields
 * directly without setters.
 */
package com.elnenex.translation.client;

import com.elnenex.core.model.i18n.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A sentence of the translation memory which matches a source sentence, with its translation.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MatchedSentenceDetails {

	private String sourceSentence;
	private String translatedSentence;
	private Locale translationLocale;

	public String getSourceSentence() {
		return sourceSentence;
	}

	public String getTranslatedSentence() {
		return translatedSentence;
	}

	public Locale getTranslationLocale() {
		return translationLocale;
	}

	//XML Constructor
	protected MatchedSentenceDetails() { }

	/**
	 * Stores the arguments as given, with no null checks, so any getter may return null.
	 */
	public MatchedSentenceDetails(String sourceSentence, String translatedSentence, Locale translationLocale) {
		this.sourceSentence = sourceSentence;
		this.translatedSentence = translatedSentence;
		this.translationLocale = translationLocale;
	}

}
