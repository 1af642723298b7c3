package com.elnenex.core.service.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stream on a temporary file, which deletes the file when it is closed.
 */
public class AutoDeleteOnCloseFileInputStream extends FileInputStream {

	private final File file;

	public AutoDeleteOnCloseFileInputStream(File file) throws FileNotFoundException {
		super(file);
		this.file = file;
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			TemporaryFiles.delete(file);
		}
	}
}
