/*
 * Describes one workflow attachment by id, filename, description, content type and size in bytes,
 * without holding the bytes themselves. The id is passed to IdentifiedDetails, and the other
 * values are set once by the constructor and only read afterwards. Content type and size are
 * marked to be bound as XML attributes.
 */
package com.elnenex.workflow.client;

import com.elnenex.client.IdentifiedDetails;
import com.elnenex.core.model.util.MimeType;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Workflow item attachment details
 * 
 */
public class AttachmentDetails extends IdentifiedDetails {

    private String filename;
    private String description;
    @XmlAttribute
    private MimeType contentType;
    @XmlAttribute
    private long size;

    /**
     * @return Attachment filename
     */
    public String getFilename() {
        return filename;
    }

    /**
     * @return Attachment description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return Attachment content type
     */
    public MimeType getContentType() {
        return contentType;
    }

    /**
     * @return Attachment size in bytes
     */
    public long getSize() {
        return size;
    }

    /**
     * No-argument constructor for JAXB to instantiate the object before filling its fields.
     */
    private AttachmentDetails() {
    }

    public AttachmentDetails(long id, String filename, String description, MimeType contentType, long size) {
        super(id);

        this.filename = filename;
        this.description = description;
        this.contentType = contentType;
        this.size = size;
    }

    /**
     * Identity comes from IdentifiedDetails, so filename, size and the other details are not
     * compared here.
     */
    @Override
    public boolean equals(Object object) {
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
