/*
 * Tests JarHandler.copyLibs and removeDuplicateLibraries on jars built in a temp folder. Versions
 * are compared from the file name, as in lib-1.2.jar against lib-1.0.jar, or from the manifest's
 * Specification-Title and Implementation-Version when jars carry them, and the older copy is
 * removed. A destination with no jars, or one that does not exist yet, receives every file of the
 * source.
 */
package com.lanvatix.wmutil.general;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JarHandlerTest {

	@TempDir
	Path folder;

	private File directory(String name) {
		File directory = folder.resolve(name).toFile();
		directory.mkdirs();
		return directory;
	}

	/**
	 * Writes an empty jar that holds only a manifest; with a null title neither the title nor the
	 * version attribute is set, so only the file name can identify the jar.
	 */
	private static void jar(File directory, String name, String title, String version) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (title != null) {
			manifest.getMainAttributes().putValue("Specification-Title", title);
			manifest.getMainAttributes().putValue("Implementation-Version", version);
		}
		new JarOutputStream(new FileOutputStream(new File(directory, name)), manifest).close();
	}

	/**
	 * File.list has no defined order, so names are sorted before comparing.
	 */
	private static String[] names(File directory) {
		String[] names = directory.list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void copiesTheWholeFolderWhereTheDestinationHasNoJars() throws Exception {
		File source = directory("source");
		File destination = directory("destination");
		jar(source, "lib-1.0.jar", null, null);
		new File(source, "notes.txt").createNewFile();

		// destination exists but has no jars, and firstInstall is a path two levels deep that does
		// not exist yet; both end up with the non-jar notes.txt as well.
		JarHandler.copyLibs(source, destination);
		File firstInstall = folder.resolve("new/lib").toFile();
		JarHandler.copyLibs(source, firstInstall);

		assertArrayEquals(new String[] { "lib-1.0.jar", "notes.txt" }, names(destination));
		assertArrayEquals(new String[] { "lib-1.0.jar", "notes.txt" }, names(firstInstall));
	}

	@Test
	public void keepsTheNewerVersionByFileName() throws Exception {
		File source = directory("source");
		File destination = directory("destination");
		jar(source, "lib-1.2.jar", null, null);
		jar(source, "other-0.9.jar", null, null);
		jar(destination, "lib-1.0.jar", null, null);
		jar(destination, "other-1.0.jar", null, null);

		JarHandler.copyLibs(source, destination);

		// lib-1.2 replaces the older lib-1.0, while other-0.9 is not copied because other-1.0 is
		// newer.
		assertArrayEquals(new String[] { "lib-1.2.jar", "other-1.0.jar" }, names(destination));
	}

	@Test
	public void keepsTheNewerVersionByManifest() throws Exception {
		File source = directory("source");
		File destination = directory("destination");
		jar(source, "engine.jar", "Engine", "2.0");
		jar(source, "parser.jar", "Parser", "1.0");
		jar(destination, "engine-old.jar", "Engine", "1.5");
		jar(destination, "parser-copy.jar", "Parser", "3.0");

		JarHandler.copyLibs(source, destination);

		// Jars match by manifest title despite their different file names: Engine 2.0 beats 1.5,
		// so engine.jar replaces engine-old.jar, while Parser 3.0 in the destination outranks the
		// source's 1.0.
		assertArrayEquals(new String[] { "engine.jar", "parser-copy.jar" }, names(destination));
	}

	@Test
	public void removesOlderDuplicates() throws Exception {
		File destination = directory("destination");
		jar(destination, "lib-1.0.jar", null, null);
		jar(destination, "lib-2.0.jar", null, null);
		jar(destination, "lib-1.5.jar", null, null);
		jar(destination, "other-1.0.jar", null, null);

		JarHandler.removeDuplicateLibraries(destination);

		// Of lib 1.0, 1.5 and 2.0 only the highest remains; other has no duplicate and is left
		// alone.
		assertArrayEquals(new String[] { "lib-2.0.jar", "other-1.0.jar" }, names(destination));
	}
}
