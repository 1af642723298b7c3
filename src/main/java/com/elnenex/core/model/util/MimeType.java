/*
 * Enumerates common MIME types with their file extensions and, once at class load, fills two
 * lookup maps from them: each MIME type to its first listed extension, and every extension to its
 * MIME type. Lookups lowercase the argument before reading the maps.
 */
package com.elnenex.core.model.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Most important mime types
 * 
 */
public enum MimeType {

	TEXT("text/plain", "txt"),
	/**
	 * The first extension, here jpeg, is what getFileExtensionForMimeType returns for image/jpeg,
	 * while jpg and jpe still map back to image/jpeg.
	 */
	JPEG("image/jpeg", "jpeg", "jpg", "jpe"),
	GIF("image/gif", "gif"),
	PNG("image/png", "png"),
	TIFF("image/tiff", "tiff", "tif"),
	SVG("image/svg+xml", "svg"),
	PDF("application/pdf", "pdf"),
	WORD("application/msword", "doc"),
	WORD_OOXML("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"),
	EXCEL("application/vnd.ms-excel", "xls"),
	EXCEL_OOXML("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"),
	POWERPOINT("application/vnd.ms-powerpoint", "ppt"),
	POWERPOINT_OOXML("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx"),
	CSV("text/csv", "csv"),
	XML("text/xml", "xml"),
	HTML("text/html", "html"),
	ZIP("application/zip", "zip"),
	BINARY("application/octet-stream", "bin"),
	RTF("application/rtf", "rtf"),
	ODT("application/vnd.oasis.opendocument.text", "odt"),
	FLV("video/x-flv", "flv"),
	SWF("application/x-shockwave-flash", "swf"),
	EXE("application/x-msdownload", "exe"),
	/**
	 * Shares application/octet-stream with BINARY and is declared later, so its entry overwrites
	 * BINARY's and that MIME type resolves to dmg, while bin still resolves to the MIME type.
	 */
	DMG("application/octet-stream", "dmg");

	private String mimeType;

	private String[] fileExtensions;

	public String getMimeType() {
		return mimeType;
	}

	public String[] getFileExtensions() {
		// Returns a copy so callers cannot alter the array held by the constant.
		return Arrays.copyOf(fileExtensions, fileExtensions.length);
	}

	MimeType(String mimeType, String... fileExtensions) {
		this.mimeType = mimeType;
		this.fileExtensions = fileExtensions;
	}

	private static final Map<String, String> MIME_TYPE_TO_FILE_EXTENSION = new HashMap<>();

	private static final Map<String, String> FILE_EXTENSION_TO_MIME_TYPE = new HashMap<>();

	public static String getFileExtensionForMimeType(MimeType mimeType) {
		if (mimeType == null) {
			return null;
		}
		return getFileExtensionForMimeType(mimeType.getMimeType());
	}

	public static String getFileExtensionForMimeType(String mimeType) {
		if (mimeType == null) {
			return null;
		}
		return MIME_TYPE_TO_FILE_EXTENSION.get(Strings.toLowerCase(mimeType));
	}

	public static String getMimeTypeForFileExtension(String fileExtension) {
		return FILE_EXTENSION_TO_MIME_TYPE.get(Strings.toLowerCase(fileExtension));
	}

	static {
		loadMappings();
	}

	private static void loadMappings() {
		for (MimeType mimeType: values()) {
			if (mimeType.getFileExtensions() != null && mimeType.getFileExtensions().length > 0) {
				// add first file extension as map entry for mime type
				MIME_TYPE_TO_FILE_EXTENSION.put(mimeType.getMimeType(), mimeType.getFileExtensions()[0]);
				// add all file extensions as map entries for mime type
				for (String fileExtension: mimeType.getFileExtensions()) {
					FILE_EXTENSION_TO_MIME_TYPE.put(fileExtension, mimeType.getMimeType());
				}
			}
		}
	}
}
