/*
 * Tests XmlHandler on a small settings file that is re-created in a fresh temporary folder before
 * each test. The tests cover XPath reads of single values and lists, in-place edits of attributes
 * and element names, and saving and reopening. They also cover printing a document and copying a
 * node into a document of its own. One test runs this class's main in a child JVM with a different
 * file.encoding to check how flush writes non-ASCII text.
 */
package com.lanvatix.wmutil.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlHandlerTest {

	@TempDir
	Path folder;

	private XmlHandler handler;

	@BeforeEach
	public void open() throws Exception {
		Path file = folder.resolve("settings.xml");
		// The newlines and indentation leave whitespace text nodes beside the two server elements,
		// which removeEmptyNodes is later expected to drop.
		Files.writeString(file, "<settings>\n  <server port=\"8080\">main</server>\n  <server port=\"9090\">backup</server>\n</settings>");
		handler = new XmlHandler(file.toString());
	}

	@Test
	public void readsSettingsByXPath() throws Exception {
		assertEquals("8080", handler.getSetting("/settings/server[1]/@port"));
		assertEquals("backup", handler.getSetting("/settings/server[2]"));
		// A path that matches nothing is expected to throw, not to return null or an empty string.
		assertThrows(Exception.class, () -> handler.getSetting("/settings/client"));
		assertArrayEquals(new String[] { "main", "backup" }, handler.getSettingList("/settings/server"));
	}

	@Test
	public void changesNodesAndSavesThem() throws Exception {
		handler.setAttributeValue("/settings/server[1]", "port", "8443");
		XmlHandler.addAttribute(handler.getNode("/settings/server[2]"), "role", "spare");
		handler.renameNode(handler.getNode("/settings/server[2]"), "mirror");
		handler.removeEmptyNodes();
		// Two children remain: the server element and the one renamed to mirror, with the
		// whitespace text nodes gone.
		assertEquals(2, handler.getDocument().getDocumentElement().getChildNodes().getLength());
		// The renamed element no longer matches /settings/server, so only "main" is listed.
		assertArrayEquals(new String[] { "main" }, handler.getSettingList("/settings/server"));

		String saved = folder.resolve("saved.xml").toString();
		handler.flush(saved);
		XmlHandler reopened = new XmlHandler(saved);
		assertEquals("8443", reopened.getSetting("/settings/server/@port"));
		assertEquals("spare", reopened.getSetting("/settings/mirror/@role"));
	}

	/**
	 * Entry point for the child JVM below: it reads the file named by the first argument and
	 * writes it back in place with flush().
	 */
	public static void main(String[] args) throws Exception {
		new XmlHandler(args[0]).flush();
	}

	@Test
	public void savesTextAsUtf8WhateverTheDefaultCharset() throws Exception {
		Path file = folder.resolve("names.xml");
		Files.writeString(file, "<names>Zoë Ångström</names>");
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// The child runs with file.encoding set to ISO-8859-1 and the test's classpath, where ë
		// and Å are encoded differently than in UTF-8. The names are expected to come back
		// unchanged after the rewrite.
		Process flush = new ProcessBuilder(java, "-Dfile.encoding=ISO-8859-1", "-cp", System.getProperty("java.class.path"),
				XmlHandlerTest.class.getName(), file.toString()).inheritIO().start();
		// Exit code 0 means main finished without an exception.
		assertEquals(0, flush.waitFor());
		assertEquals("Zoë Ångström", new XmlHandler(file.toString()).getSetting("/names"));
	}

	@Test
	public void printsAndCopiesNodes() throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		XmlHandler.printDocument(handler.getDocument(), "1.0", "UTF-8", true, output);
		assertTrue(output.toString("UTF-8").contains("<server port=\"9090\">backup</server>"), output.toString("UTF-8"));

		Node server = handler.getNode("/settings/server[2]");
		// A new Document built from the second server node is expected to have that element as its
		// root, so /server and @port resolve against it.
		Document copy = XmlHandler.initializeHandler(server);
		assertEquals("backup", new XmlHandler(copy).getSetting("/server"));
		assertEquals("9090", XmlHandler.getNodeValue(copy.getDocumentElement(), "@port"));
	}
}
