package com.elnenex.translation.client;

import com.elnenex.client.IdentifiedDetails;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Details about usage statistics for TM leveraging on a translation inbox entry.
 * 
 * @see TranslationRESTServiceClient#mapTranslationStatistics(java.util.Set)
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TranslationStatisticsDetails extends IdentifiedDetails {

	/**
	 * With field access, JAXB uses field names rather than getters for the XML. Renaming a field
	 * changes the element name the client expects to read.
	 */
	private long documentId;
	private int documentRevision;
	
	/**
	 * Counts come in character and word pairs for each sentence category: new, updated, exact,
	 * leverage and fuzzy match. Any count missing from the XML stays 0.
	 */
	private int newSentencesCharacters;
	private int newSentencesWords;
	
	private int updatedSentencesCharacters;
	private int updatedSentencesWords;
	
	private int exactMatchSentencesCharacters;
	private int exactMatchSentencesWords;
	
	private int leverageMatchSentencesCharacters;
	private int leverageMatchSentencesWords;
	
	private int fuzzyMatchSentencesCharacters;
	private int fuzzyMatchSentencesWords;

	/**
	 * Gets the document ID.
	 * @return the document ID.
	 */
	public long getDocumentId() {
		return documentId;
	}

	/**
	 * Gets the document revision.
	 * @return the document revision.
	 */
	public int getDocumentRevision() {
		return documentRevision;
	}
	
	/**
	 * Gets the number of characters of new sentences.
	 * @return the number of characters.
	 */
	public int getNewSentencesCharacters() {
		return newSentencesCharacters;
	}

	/**
	 * Gets the number of words of new sentences.
	 * @return the number of words.
	 */
	public int getNewSentencesWords() {
		return newSentencesWords;
	}

	/**
	 * Gets the number of characters for updated sentences.
	 * @return the number of characters.
	 */
	public int getUpdatedSentencesCharacters() {
		return updatedSentencesCharacters;
	}

	/**
	 * Gets the number of words for updated sentences.
	 * @return the number of words.
	 */
	public int getUpdatedSentencesWords() {
		return updatedSentencesWords;
	}

	/**
	 * Gets the number of exact match characters.
	 * @return the number of characters.
	 */
	public int getExactMatchSentencesCharacters() {
		return exactMatchSentencesCharacters;
	}

	/**
	 * Gets the number of exact match words.
	 * @return the number of words.
	 */
	public int getExactMatchSentencesWords() {
		return exactMatchSentencesWords;
	}

	/**
	 * Gets the number of leverage match characters.
	 * @return the number of characters.
	 */
	public int getLeverageMatchSentencesCharacters() {
		return leverageMatchSentencesCharacters;
	}

	/**
	 * Gets the number of leverage match words.
	 * @return the number of words.
	 */
	public int getLeverageMatchSentencesWords() {
		return leverageMatchSentencesWords;
	}

	/**
	 * Gets the number of fuzzy match characters.
	 * @return the number of characters.
	 */
	public int getFuzzyMatchSentencesCharacters() {
		return fuzzyMatchSentencesCharacters;
	}

	/**
	 * Gets the number of fuzzy match words.
	 * @return the number of words.
	 */
	public int getFuzzyMatchSentencesWords() {
		return fuzzyMatchSentencesWords;
	}

	/**
	 * The setters do no range checking, so negative or inconsistent pairs are stored as given.
	 */
	public void setNewSentencesCharacters(int newSentencesCharacters) {
		this.newSentencesCharacters = newSentencesCharacters;
	}

	public void setNewSentencesWords(int newSentencesWords) {
		this.newSentencesWords = newSentencesWords;
	}

	public void setUpdatedSentencesCharacters(int updatedSentencesCharacters) {
		this.updatedSentencesCharacters = updatedSentencesCharacters;
	}

	public void setUpdatedSentencesWords(int updatedSentencesWords) {
		this.updatedSentencesWords = updatedSentencesWords;
	}

	public void setExactMatchSentencesCharacters(int exactMatchSentencesCharacters) {
		this.exactMatchSentencesCharacters = exactMatchSentencesCharacters;
	}

	public void setExactMatchSentencesWords(int exactMatchSentencesWords) {
		this.exactMatchSentencesWords = exactMatchSentencesWords;
	}

	public void setLeverageMatchSentencesCharacters(int leverageMatchSentencesCharacters) {
		this.leverageMatchSentencesCharacters = leverageMatchSentencesCharacters;
	}

	public void setLeverageMatchSentencesWords(int leverageMatchSentencesWords) {
		this.leverageMatchSentencesWords = leverageMatchSentencesWords;
	}

	public void setFuzzyMatchSentencesCharacters(int fuzzyMatchSentencesCharacters) {
		this.fuzzyMatchSentencesCharacters = fuzzyMatchSentencesCharacters;
	}

	public void setFuzzyMatchSentencesWords(int fuzzyMatchSentencesWords) {
		this.fuzzyMatchSentencesWords = fuzzyMatchSentencesWords;
	}

	/**
	 * The document ID is a long, while the revision is an int, like the other counts.
	 */
	public void setDocumentId(long documentId) {
		this.documentId = documentId;
	}

	public void setDocumentRevision(int documentRevision) {
		this.documentRevision = documentRevision;
	}

	//XML Constructor
	protected TranslationStatisticsDetails() { }
	
	/**
	 * Only the ID is set here. Every count and the document ID and revision stay 0 until their
	 * setters are called.
	 */
	public TranslationStatisticsDetails(long id) {
		super(id);
	}

}
