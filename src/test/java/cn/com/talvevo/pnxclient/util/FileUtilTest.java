/*
 * Checks that FileUtil.copyFile writes all of a stream's bytes to a file, even when the stream
 * delivers them in more than one read.
 */
package cn.com.talvevo.pnxclient.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;

import org.junit.Test;

public class FileUtilTest {

	@Test
	public void copyFileCopiesAStreamThatArrivesInPieces() throws Exception {
		File target = File.createTempFile("copy", ".ini");
		// SequenceInputStream serves one inner stream per read, so copyFile must keep reading to
		// the end of the stream to get both parts.
		FileUtil.copyFile(new SequenceInputStream(new ByteArrayInputStream("[pki]\n".getBytes()),
				new ByteArrayInputStream("lib=JSOFT_LIB\n".getBytes())), target);
		assertEquals("[pki]\nlib=JSOFT_LIB\n", new String(Files.readAllBytes(target.toPath())));
	}
}
