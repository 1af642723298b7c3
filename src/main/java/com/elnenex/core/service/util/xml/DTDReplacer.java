package com.elnenex.core.service.util.xml;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

/**
 * A stream event processor which replaces an existing DTD with a new
 * one. The new DTD is typically an offline version of the original. If
 * the original document had no DTD, the new DTD will be added
 * immediately after the XML prolog.
 */
public class DTDReplacer extends EventReaderDelegate{

    private final XMLEvent dtdEvent;
    /**
     * Set after START_DOCUMENT so that the following call returns the new DTD.
     */
    private boolean sendDtd = false;

    /**
     * Build a DTDReplacer.
     * @param eventReader the event reader providing stream events.
     * @param dtdEvent the new DTD event.
     */
    public DTDReplacer(final XMLEventReader eventReader, final XMLEvent dtdEvent) {
        super(eventReader);
        // Only DTD events are accepted, because the event is emitted in place of a DTD.
        if (dtdEvent.getEventType() != XMLEvent.DTD) {
            throw new IllegalArgumentException("" + dtdEvent);
        }
        this.dtdEvent = dtdEvent;
    }

    @Override
    public XMLEvent nextEvent() throws XMLStreamException {
        if (sendDtd) {
            sendDtd = false;
            return dtdEvent;
        } else {
            XMLEvent event = super.nextEvent();
            // For START_DOCUMENT followed by the old DTD, the first call returns START_DOCUMENT
            // and the second returns the new DTD. The third call skips the old DTD.
            if (event.getEventType() == XMLStreamConstants.START_DOCUMENT) {
                sendDtd = true;
            } else if (event.getEventType() == XMLStreamConstants.DTD) {
                // Only nextEvent applies the replacement; the inherited next and peek pass events
                // through unchanged.
                return super.nextEvent();
            }
            return event;
        }
    }
}
