package com.elnenex.client;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Error reported by a REST service, sent as the body of a 412 answer. It carries the service's own
 * exception, JAXB-encoded together with its class.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RESTServiceException extends RuntimeException {

	private static final long serialVersionUID = -2079420377426178935L;

	@XmlAttribute
	private Class<?> exceptionClass;

	private String encodedException;

	/**
	 * Required by JAXB.
	 */
	private RESTServiceException() {
	}

	/**
	 * Creates new exception.
	 * @param exception Exception of the service; JAXB cannot rebuild a stack trace, so it is sent
	 * with an empty one.
	 */
	public RESTServiceException(final Throwable exception) {
		this.exceptionClass = exception.getClass();
		exception.setStackTrace(new StackTraceElement[0]);
		this.setStackTrace(new StackTraceElement[0]);
		final StringWriter writer = new StringWriter();
		JAXB.marshal(exception, writer);
		this.encodedException = writer.toString();
	}

	/**
	 * Reads an exception from its XML form.
	 * @param xml XML form, as written by {@link #marshal()}.
	 * @return the exception.
	 */
	public static RESTServiceException unmarshal(final String xml) {
		return JAXB.unmarshal(new StringReader(xml), RESTServiceException.class);
	}

	/**
	 * Returns the XML form of this exception.
	 * @return the XML form.
	 */
	public String marshal() {
		final StringWriter writer = new StringWriter();
		JAXB.marshal(this, writer);
		return writer.toString();
	}

	public Class<?> getExceptionClass() {
		return this.exceptionClass;
	}

	/**
	 * Returns the exception of the service.
	 * @param <E> Class of the exception.
	 * @param exceptionClass Class of the exception.
	 * @return the exception.
	 */
	public <E extends Throwable> E getException(final Class<E> exceptionClass) {
		return exceptionClass.cast(JAXB.unmarshal(new StringReader(this.encodedException), this.exceptionClass));
	}

	@Override
	public String getMessage() {
		return this.exceptionClass.getName() + ": " + this.getException(Throwable.class).getMessage();
	}
}
