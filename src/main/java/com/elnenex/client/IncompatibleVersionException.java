/*
 * Exception carrying the client's core version and revision next to the ones the service requires.
 * The four fields are bound by JAXB field access, so they can be carried in XML, and getMessage
 * builds its text from them on each call.
 */
package com.elnenex.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Exception thrown when using an incompatible client version.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IncompatibleVersionException extends RuntimeException {

	private String clientCoreVersion;
	private int clientRevision;
	private String requiredCoreVersion;
	private int requiredRevision;
	
	public String getClientCoreVersion() {
		return this.clientCoreVersion;
	}

	public int getClientRevision() {
		return this.clientRevision;
	}

	public String getRequiredCoreVersion() {
		return this.requiredCoreVersion;
	}
	
	public int getRequiredRevision() {
		return this.requiredRevision;
	}
	
	private static final long serialVersionUID = -8663554888333595125L;

	/**
	 * Required by JAXB.
	 */
	private IncompatibleVersionException() {}
	
	/**
	 * Creates new exception.
	 * @param clientCoreVersion Client version.
	 * @param clientRevision client revision.
	 * @param requiredCoreVersion Required core version
	 * @param requiredRevision Required revision
	 */
	public IncompatibleVersionException(final String clientCoreVersion, final int clientRevision, final String requiredCoreVersion, final int requiredRevision) {
		this.clientCoreVersion = clientCoreVersion;
		this.clientRevision = clientRevision;
		this.requiredCoreVersion = requiredCoreVersion;
		this.requiredRevision = requiredRevision;
	}

	@Override
	public String getMessage() {
		final StringBuilder message = new StringBuilder("Incompatible version: "+this.clientCoreVersion+"."+this.clientRevision+"\n");		
		// A differing core version is reported first, and the revision is compared only when the
		// cores match. For example, client 2.0 revision 5 against required 2.0 revision 7 adds
		// "Incompatible revision: 5. Minimum required: 7".
		if(this.clientCoreVersion.equals(this.requiredCoreVersion) == false) {			
			message.append("Incompatible core version: "+this.clientCoreVersion+". Required: "+this.requiredCoreVersion);
		}
		else if(this.clientRevision < this.requiredRevision) {
			message.append("Incompatible revision: "+this.clientRevision+". Minimum required: "+this.requiredRevision);
		}
		// When the cores match and the revision is high enough, the message holds only the header
		// line.
		return message.toString();
	}
}
