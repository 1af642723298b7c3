/*
 * Pairs an entry id, passed to IdentifiedDetails, with publication type names; JAXB writes the
 * list as a wrapper element holding one "type" element per name.
 */
package com.elnenex.translation.client;

import com.elnenex.client.IdentifiedDetails;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The publication types that use an inbox entry.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PublicationTypeUsageDetails extends IdentifiedDetails {

	@XmlElementWrapper
	@XmlElement(name = "type")
	private List<String> types = new ArrayList<String>();

	/**
	 * Returns the held list itself, so a caller's changes alter this object.
	 */
	public List<String> getTypes() {
		return types;
	}

	//XML Constructor
	protected PublicationTypeUsageDetails() { }

	public PublicationTypeUsageDetails(long id, List<String> types) {
		super(id);
		// Copies the names into this object's own list instead of keeping the caller's list; a
		// null list throws here.
		this.types.addAll(types);
	}

}
