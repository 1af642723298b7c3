package com.elnenex.workflow.client;

import com.elnenex.core.model.util.MimeType;

import java.io.Serializable;
import java.nio.charset.Charset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Workflow attachment bytes and type
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MIMEContent implements Serializable {

    private MimeType type;
    private String encoding;
    private byte[] bytes;

    private static final long serialVersionUID = 5209926275883527135L;

    /**
     * @return File MIME type
     */
    public MimeType getType() {
        return type;
    }

    /**
     * @return Attachment bytes
     */
    public byte[] getBytes() {
        // The stored array itself is returned, so a change made by the caller alters this content.
        return bytes;
    }

    private MIMEContent() {
    }

    /**
     * @param type
     *            MIME file type
     * @param encoding
     *            Content encoding
     * @param bytes
     *            Content bytes
     */
    public MIMEContent(MimeType type, Charset encoding, byte[] bytes) {
        this.type = type;
        // Only the charset name is kept. A null charset throws NullPointerException here.
        this.encoding = encoding.name();
        this.bytes = bytes;
    }

    /**
     * @return The MIME type followed by the content charset
     */
    public String getContentType() {
        // A type whose getMimeType() is "text/plain" with UTF-8 gives "text/plain; charset=UTF-8".
        return type.getMimeType() + "; charset=" + encoding;
    }

}
