/*
 * Checks that GZip compresses and decompresses through temporary files that live as long as the
 * streams it returns. It does this by counting the files in the temporary directory before and
 * after each step, so it relies on nothing else adding or removing files there during the run.
 */
package com.elnenex.core.service.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipException;

import org.junit.Test;

public class GZipTest {

	private static int temporaryFiles() {
		return TemporaryFiles.getDirectory().list().length;
	}

	@Test
	public void streamRoundTripDeletesItsTemporaryFilesOnClose() throws Exception {
		byte[] data = "<xliff>Open the lid.</xliff>".getBytes(StandardCharsets.UTF_8);
		int before = temporaryFiles();
		InputStream compressed = GZip.compress(new ByteArrayInputStream(data));
		// Compressing a stream leaves exactly one new file behind, and that file backs the
		// returned stream.
		assertEquals(before + 1, temporaryFiles());
		// Decompressing closes the compressed stream, which deletes its file.
		InputStream decompressed = GZip.decompress(compressed);
		// The count is still one above the start: the compressed file is gone, and the
		// decompressed stream now holds a file of its own, which closing it removes.
		assertEquals(before + 1, temporaryFiles());
		assertArrayEquals(data, decompressed.readAllBytes());
		decompressed.close();
		assertEquals(before, temporaryFiles());
		// The byte-array overloads must round-trip without leaving any stream open.
		assertArrayEquals(data, GZip.decompress(GZip.compress(data)));
	}

	@Test
	public void failuresAreThrownAndLeaveNoTemporaryFile() throws Exception {
		// This stream fails on its first read. Both compress and createFromStream must pass its
		// IOException on and remove any partly written file, which the final count checks.
		InputStream failing = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("Disk full");
			}
		};
		int before = temporaryFiles();
		try {
			GZip.decompress(new ByteArrayInputStream("not gzip".getBytes(StandardCharsets.UTF_8)));
			fail();
		} catch (ZipException e) {
			assertEquals("Not in GZIP format", e.getMessage());
		}
		try {
			GZip.compress(failing);
			fail();
		} catch (IOException e) {
			assertEquals("Disk full", e.getMessage());
		}
		try {
			TemporaryFiles.createFromStream(failing);
			fail();
		} catch (IOException e) {
			assertEquals("Disk full", e.getMessage());
		}
		assertEquals(before, temporaryFiles());
	}
}
