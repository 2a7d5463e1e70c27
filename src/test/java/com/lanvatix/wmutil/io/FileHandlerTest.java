/*
 * Tests FileHandler on single paths: writing and reading lines, copying, moving, backing up,
 * locking, deleting, listing by name prefix, and Java serialization. Files live in the JUnit temp
 * folder, and several assertions check the file system directly with Files.exists to confirm the
 * handler's boolean results. A missing file reads back as null from the reading methods rather
 * than throwing.
 */
package com.lanvatix.wmutil.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileHandlerTest {

	@TempDir
	Path folder;

	private String path(String name) {
		return folder.resolve(name).toString();
	}

	@Test
	public void writesAndReadsLines() throws Exception {
		FileHandler handler = new FileHandler(path("lines.txt"));
		// The first write only shows the file is no longer empty; the next write, with append
		// false, replaces that content.
		handler.writeToFile(new String[] { "old\n" }, false);
		assertFalse(handler.isEmpty());
		handler.writeToFile(new String[] { "first\n", "second\n" }, false);
		handler.writeToFile(new String[] { "third\n" }, true);

		// getLines drops the newline written with each line, and getFileContentsAsString joins the
		// lines without it, giving firstsecondthird.
		assertArrayEquals(new String[] { "first", "second", "third" }, handler.getLines());
		assertEquals("first", handler.getFirstLine());
		assertEquals("firstsecondthird", handler.getFileContentsAsString());
		assertEquals(3, handler.getLinesCount());

		FileHandler missing = new FileHandler(path("missing.txt"));
		assertNull(missing.getLines());
		assertNull(missing.getFirstLine());
		assertNull(missing.getFileContentsAsString());
	}

	@Test
	public void copiesMovesBacksUpLocksAndDeletes() throws Exception {
		FileHandler handler = new FileHandler(path("data.txt"));
		handler.writeToFile(new String[] { "payload" }, false);
		// The lock is held by this JVM, so a second channel's tryLock throws
		// OverlappingFileLockException instead of returning null.
		assertTrue(handler.lockFile());
		try (FileChannel other = FileChannel.open(folder.resolve("data.txt"), StandardOpenOption.WRITE)) {
			assertThrows(OverlappingFileLockException.class, other::tryLock);
		}

		assertTrue(handler.copyFile(path("copy.txt")));
		assertEquals("payload", new FileHandler(path("copy.txt")).getFirstLine());

		assertTrue(new FileHandler(path("archive/2024")).createDirectoriesRecursively());
		// With a null new name the file keeps its name in the target folder and no longer exists
		// at the old path.
		assertTrue(new FileHandler(path("copy.txt")).moveFile(path("archive/2024"), null));
		assertTrue(Files.exists(folder.resolve("archive/2024/copy.txt")));
		assertFalse(Files.exists(folder.resolve("copy.txt")));
		// A second argument both moves and renames the file.
		assertTrue(new FileHandler(path("archive/2024/copy.txt")).moveFile(path("archive"), "renamed.txt"));
		assertTrue(Files.exists(folder.resolve("archive/renamed.txt")));
		assertFalse(Files.exists(folder.resolve("archive/2024/copy.txt")));
		// Moving into a folder that does not exist throws IOException rather than returning false.
		assertThrows(IOException.class, () -> new FileHandler(path("archive/renamed.txt")).moveFile(path("missing"), null));

		// The backup sits beside the original, named with the suffix appended to the full file
		// name.
		assertTrue(handler.backupFile(".bak"));
		assertTrue(Files.exists(folder.resolve("data.txt.bak")));
		assertTrue(new FileHandler(path("data.txt.bak")).deleteFile());
		assertFalse(Files.exists(folder.resolve("data.txt.bak")));
	}

	@Test
	public void listsFilesOrFoldersByNamePrefix() throws Exception {
		new FileHandler(path("report-a.txt")).createFile();
		new FileHandler(path("summary.txt")).createFile();
		new File(path("report-dir")).mkdir();
		// This handler wraps the temp folder itself, so its listing covers that folder's entries.
		FileHandler handler = new FileHandler(folder.toFile());

		// The two flags select files and folders: true, false finds only report-a.txt, false, true
		// finds only the report-dir folder, and summary.txt never matches the prefix.
		assertArrayEquals(new String[] { "report-a.txt" }, handler.getFileNamesWithSameNamePattern("report", true, false));
		assertArrayEquals(new String[] { "report-dir" }, handler.getFileNamesWithSameNamePattern("report", false, true));
		// No match yields null, not an empty array.
		assertNull(handler.getFileNamesWithSameNamePattern("none", true, true));
	}

	@Test
	public void serializesAndDeserializes() throws Exception {
		// serialize returns the written File, whose path feeds deserialize, and the list read back
		// must equal the original.
		File file = FileHandler.serialize(List.of("a", "b"), path("list.ser"));
		assertEquals(List.of("a", "b"), FileHandler.deserialize(file.getAbsolutePath()));
		new FileHandler(path("empty.txt")).createFile();
		// A freshly created file counts as empty.
		assertTrue(new FileHandler(path("empty.txt")).isEmpty());
	}
}
