package com.elnenex.client;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * <p>
 * Details of an object with a unique identifier.
 * </p>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IdentifiedDetails {

	/**
	 * Unique identifier.
	 */
	@XmlAttribute
	private long id;

	/**
	 * Returns the unique identifier.
	 * @return Unique identifier.
	 */
	public long getId() {
		return this.id;
	}

	/**
	 * Required by JAXB.
	 */
	protected IdentifiedDetails() {
	}

	/**
	 * Creates new details with the given id.
	 * @param id Id.
	 */
	protected IdentifiedDetails(final long id) {
		this.id = id;
	}

	@Override
	public boolean equals(final Object object) {
		// Matches objects of this class or a subclass that carry the same id; no other field takes
		// part.
		return (object != null) && this.getClass().isAssignableFrom(object.getClass()) &&
		       Objects.equals(this.getId(), ((IdentifiedDetails)object).getId());
	}

	@Override
	public int hashCode() {
		// Keeps only the low 32 bits of the id, so ids 1 and 4294967297 share a hash code; equal
		// objects still hash alike.
		return (int)this.id;
	}
}
