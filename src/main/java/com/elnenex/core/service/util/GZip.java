package com.elnenex.core.service.util;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utility class for GZip compression and decompression
 */
public class GZip {

	private GZip() {
		// do nothing
	}

	/**
	 * Compresses the byte stream using the GZip compression algorithm
	 *
	 * @param data data to compress
	 * @return a stream of compressed data
	 */
	@SuppressWarnings("resource")
	public static InputStream compress(InputStream data) throws IOException {
		File file = TemporaryFiles.create();
		try {
			// Closing the GZIP stream writes its trailer, so the file is complete before it is
			// reopened for reading.
			try (OutputStream gzip = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
				ByteStreams.copy(data, gzip);
			}
		} catch (IOException e) {
			TemporaryFiles.delete(file);
			throw e;
		} finally {
			// The input stream is always closed, whether or not compression succeeds.
			Closeables.close(data, false);
		}
		return new AutoDeleteOnCloseFileInputStream(file);
	}

	/**
	 * Compresses the byte array using the GZip compression algorithm
	 *
	 * @param data data to compress
	 * @return a compressed data array
	 */
	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The GZIP stream must be closed before toByteArray() so that the trailer is included.
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			ByteStreams.copy(new ByteArrayInputStream(data), gzip);
		}
		return out.toByteArray();
	}
	
	/**
	 * Decompresses the byte stream using the GZip compression algorithm
	 *
	 * @param data data to decompress
	 * @return a stream of uncompressed data
	 */
	@SuppressWarnings("resource")
	public static InputStream decompress(InputStream data) throws IOException {
		File file = TemporaryFiles.create();
		try {
			// The GZIPInputStream constructor reads the header, so input that is not GZIP fails
			// here with a ZipException.
			try (GZIPInputStream gzip = new GZIPInputStream(data); OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
				ByteStreams.copy(gzip, out);
			}
		} catch (IOException e) {
			TemporaryFiles.delete(file);
			throw e;
		} finally {
			Closeables.close(data, false);
		}
		return new AutoDeleteOnCloseFileInputStream(file);
	}
	
	/**
	 * Decompresses the byte array using the GZip compression algorithm
	 *
	 * @param data data to decompress
	 * @return an uncompressed data array
	 */
	public static byte[] decompress(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Input that is not GZIP fails in the constructor.
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
			ByteStreams.copy(gzip, out);
		}
		return out.toByteArray();
	}

}
