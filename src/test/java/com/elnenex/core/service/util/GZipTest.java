package com.elnenex.core.service.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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
		assertEquals(before + 1, temporaryFiles());
		// Decompressing closes the compressed stream, which deletes its file.
		InputStream decompressed = GZip.decompress(compressed);
		assertEquals(before + 1, temporaryFiles());
		assertArrayEquals(data, decompressed.readAllBytes());
		decompressed.close();
		assertEquals(before, temporaryFiles());
		assertArrayEquals(data, GZip.decompress(GZip.compress(data)));
	}
}
