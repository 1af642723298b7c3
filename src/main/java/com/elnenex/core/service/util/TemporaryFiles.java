package com.elnenex.core.service.util;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Handler for temporary directories
 *
 */
public class TemporaryFiles {

	/**
	 * Must stay declared above DIRECTORY, because createDirectory() logs during static
	 * initialisation.
	 */
	private static final Logger LOGGER = Logger.getLogger(TemporaryFiles.class);
	
	private static final String TMP_PROPERTIES_KEY = "blaise.io.tmpdir";
	
	private static final String JAVA_IO_TMP_DIR = "java.io.tmpdir";
	
	private static final String TMP_DIR_FOLDER = "/elnenex"; // Elnenex folder for temporary files
	
	private static final String TMP_FILE_PREFIX = "elnenex"; // Prefix for temporary files

	private static final String TMP_DIR_NOT_ASSIGNED = "Temporary file directory could not be assigned!";
	
	private static final String TMP_DIR_CONFIG_FAIL = "Temporary file directory configuration failed, using java.io.tmpdir instead: ";
	
	private static final String TMP_DIR_NOT_SET = "Temp directory not set! Defaulting to java.io.tmpdir: ";
	
	private static final String TMP_DIR_CREATE_FAIL = "Could not create ";
	
	private static final String TMP_DIR_DELETE_FAIL = "Could not delete ";
	
	private static final String PROPERTIES_KEY = "properties";
	
	/**
	 * Resolved once at class load. A RuntimeException from loadProperties() then surfaces as
	 * ExceptionInInitializerError.
	 */
	private static final File DIRECTORY = createDirectory();

	private TemporaryFiles() {
		// do nothing
	}

	/**
	 * Create a temporary file and fill it with contents of the stream.
	 * The stream is closed.
	 */
	public static File createFromStream(InputStream stream) throws IOException {
		File file = null;

		try {
			file = create();
			try (FileOutputStream out = new FileOutputStream(file)) {
				ByteStreams.copy(stream, out);
			}
		} catch (IOException e) {
			// A file that could not be filled is not left behind.
			delete(file);
			throw e;
		} finally {
			// The stream is closed even when the copy fails.
			Closeables.close(stream, false);
		}

		return file;
	}

	/**
	 * Create a temporary file and fill it with contents of the byte array.
	 */
	public static File createFromByteArray(byte[] bytes) throws IOException {
		return createFromStream(new ByteArrayInputStream(bytes));
	}

	/**
	 * Create a temporary file.<br>
	 * The file is empty, to fill it use {@link TemporaryFiles#createFromStream}.
	 * <br><br>
	 * The temporary file will be deleted when the virtual machine exits
	 */
	public static File create()  {
		try {
			// A null suffix gives the JDK default ".tmp".
			File file = File.createTempFile(TMP_FILE_PREFIX, null, DIRECTORY);
			file.deleteOnExit();
			return file;
		} catch (IOException e) {
			// Wrapped unchecked, so callers need not declare IOException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Delete the file.
	 */
	public static void delete(File file) {
		// A null file counts as deleted. A failed delete is only logged, never thrown.
		boolean deleted = file == null || file.delete();
		if (!deleted) {
			LOGGER.warn(TMP_DIR_DELETE_FAIL + file.getAbsolutePath());
		}
	}

	private static File createDirectory() {
		File directory;
		// E.g. a base of /var/tmp gives /var/tmp/elnenex.
		directory = new File(getTempPath() + TMP_DIR_FOLDER);
		if (!directory.exists() && !directory.mkdirs()) {
			LOGGER.warn(new RuntimeException(TMP_DIR_CREATE_FAIL + directory.getAbsolutePath()));
			// The fallback is java.io.tmpdir itself, without the elnenex subfolder.
			directory = new File(System.getProperty(JAVA_IO_TMP_DIR));
			if (!directory.exists() && !directory.mkdirs()) {
				LOGGER.fatal(TMP_DIR_NOT_ASSIGNED);
			} else {
				LOGGER.fatal(TMP_DIR_CONFIG_FAIL + System.getProperty(JAVA_IO_TMP_DIR));
			}
		}
		return directory;
	}

	public static String getTempPath() {
		// Order: blaise.io.tmpdir from the properties file, then the same key as a system
		// property, then java.io.tmpdir. The file is reread on every call.
		Properties props = loadProperties();
		if (props != null && props.getProperty(TMP_PROPERTIES_KEY) != null) {
			return props.getProperty(TMP_PROPERTIES_KEY);
		}
		if (System.getProperty(TMP_PROPERTIES_KEY) != null) {
			return System.getProperty(TMP_PROPERTIES_KEY);
		}
		LOGGER.warn(TMP_DIR_NOT_SET + System.getProperty(JAVA_IO_TMP_DIR));
		return System.getProperty(JAVA_IO_TMP_DIR);
	}

	private static Properties loadProperties() {
		String path = System.getProperty(PROPERTIES_KEY);
		// A blank or unset path, or a missing file, gives empty properties. A read error becomes a
		// RuntimeException.
		if (path != null && !path.trim().equals("")) {
			File f = new File(path);
			if (f != null && f.exists()) {
				try (FileInputStream in = new FileInputStream(f)) {
					Properties prop = new Properties();
					prop.load(in);
					return prop;
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			return new Properties();
		} else {
			return new Properties();
		}
	}

	public static File getDirectory() {
		return DIRECTORY;
	}
}
