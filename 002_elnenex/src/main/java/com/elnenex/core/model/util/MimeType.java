package com.elnenex.core.model.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Enum to map Mime types to file extensions, if possible
 */
public enum MimeType {
    TEXT("text/plain", "txt"),
    JPEG("image/jpeg", "jpeg", "jpg", "jpe"),
    GIF("image/gif", "gif"),
    PNG("image/png", "png"),
    TIFF("image/tiff", "tiff", "tif"),
    SVG("image/svg+xml", "svg"),
    PDF("application/pdf", "pdf"),
    WORD("application/msword", "doc"),
    WORD_OOXML("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"),
    EXCEL("application/vnd.ms-excel", "xls"),
    EXCEL_OOXML("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "xlsx"), POWERPOINT("application/vnd.ms-powerpoint", "ppt"), POWERPOINT_OOXML(
            "application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx"), CSV(
            "text/csv", "csv"), XML("text/xml", "xml"), HTML("text/html", "html"), ZIP(
            "application/zip", "zip"), BINARY("application/octet-stream", "bin"), RTF(
            "application/rtf", "rtf"), ODT("application/vnd.oasis.opendocument.text", "odt"), FLV(
            "video/x-flv", "flv"), SWF("application/x-shockwave-flash", "swf");

    private String mimeType;

    private String[] fileExtensions;

    /**
     * Enum constants are built before these statics, so the constructor cannot use the maps. The
     * static block must stay below them or loadMappings would see null.
     */
    private static final Map<String, String> MIME_TYPE_TO_FILE_EXTENSION = new HashMap<String, String>();

    private static final Map<String, String> FILE_EXTENSION_TO_MIME_TYPE = new HashMap<String, String>();

    static {
        loadMappings();
    }

    public String getMimeType() {
        return mimeType;
    }

    public String[] getFileExtensions() {
        // Returns a copy so callers cannot change the shared array of the constant.
        return Arrays.copyOf(fileExtensions, fileExtensions.length);
    }

    private MimeType(final String mimeType, final String... fileExtensions) {
        this.mimeType = mimeType;
        this.fileExtensions = fileExtensions;
    }

    /**
     * Returns the associated file extension for the given MimeType
     * 
     * @param mimeType MimeType for which the file extension should be returned
     * @return the corresponding file extension
     */
    public static String getFileExtensionForMimeType(final MimeType mimeType) {
        if (mimeType == null) {
            return null;
        }
        return getFileExtensionForMimeType(mimeType.getMimeType());
    }

    /**
     * Returns the associated file extension for the given MimeType
     * 
     * @param mimeType MimeType for which the file extension should be returned
     * @return the corresponding file extension
     */
    public static String getFileExtensionForMimeType(final String mimeType) {
        if (mimeType == null) {
            return null;
        }
        // Keys are stored as declared, so lookups match only because every constant uses
        // lower-case types and extensions. New constants must keep that.
        return MIME_TYPE_TO_FILE_EXTENSION.get(Strings.toLowerCase(mimeType));
    }

    /**
     * Get the MimeType for the given file extension
     * 
     * @param fileExtension File extension for which the MimeType should be returned
     * @return the corresponding MimeType
     */
    public static String getMimeTypeForFileExtension(final String fileExtension) {
        // A null extension is lowered to null and finds no mapping, so null is returned.
        return FILE_EXTENSION_TO_MIME_TYPE.get(Strings.toLowerCase(fileExtension));
    }

    private static void loadMappings() {
        for (MimeType mimeType : values()) {
            if (mimeType.getFileExtensions() != null && mimeType.getFileExtensions().length > 0) {
                // set a default mapping of the MimeType to a single extension
                MIME_TYPE_TO_FILE_EXTENSION.put(mimeType.getMimeType(),
                        mimeType.getFileExtensions()[0]);

                for (String fileExtension : mimeType.getFileExtensions()) {
                    // Each extension maps to one type; if two constants shared an extension, the
                    // later one in declaration order would win.
                    FILE_EXTENSION_TO_MIME_TYPE.put(fileExtension, mimeType.getMimeType());
                }
            }
        }
    }
}
