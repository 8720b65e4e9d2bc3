/*
 * Saves the start-up graph as a Windows Metafile and walks its bytes: a 22-byte placeable header
 * beginning with its key, then the standard header and a chain of records, each starting with its
 * 32-bit size in 16-bit words. The chain must end exactly at the file's end with the end-of-file
 * record, of size 3 and function 0.
 */
package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

public class WMFTest extends KPTestCase {
	@Test public void startUpGraphAsAMetafile() throws Exception {
		KP kp = start();
		File f = folder.newFile("g.wmf");
		kp.kpgp.saveWMF(f);
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0x9AC6CDD7, b.getInt(0));                       // placeable key
		assertEquals(9, b.getShort(22 + 2));                          // header size in words
		assertEquals(b.capacity() - 22, 2 * b.getInt(22 + 6));        // file size in words
		// Records start 18 bytes after the standard header, which is 9 words long.
		int records = 0, at = 22 + 18, last = 0;
		while (at < b.capacity()) {
			last = at;
			// Sizes are in 16-bit words, so each record spans twice its size in bytes.
			at += 2 * b.getInt(at);
			records++;
		}
		// The record sizes must add up exactly to the file length.
		assertEquals(b.capacity(), at);
		assertTrue(records > 20);
		assertEquals(3, b.getInt(last));                              // the end-of-file record
		assertEquals(0, b.getShort(last + 4));
	}
}
