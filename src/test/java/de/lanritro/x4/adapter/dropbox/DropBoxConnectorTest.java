package de.lanritro.x4.adapter.dropbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DropboxStandIn;

class DropBoxConnectorTest {

	@TempDir
	Path root;

	private DropboxStandIn dropbox;
	/**
	 * JUnit makes a new test instance for each test method by default, so the connector and its
	 * bean start fresh each time; config is the connector's own bean, so its setters change what
	 * the next operation reads.
	 */
	private final DropBoxConnector connector = new DropBoxConnector();
	private final DropBoxConfiguration config = connector.getConfigurationBean();

	@BeforeEach
	void start() throws IOException {
		dropbox = new DropboxStandIn(root, "token");
		config.setAccessToken("token");
		Files.createDirectories(root.resolve("docs"));
		// This 3-byte file is the fixture most tests use; its length is the Size of 3 checked in
		// the metadata test.
		Files.writeString(root.resolve("docs/a.txt"), "old");
	}

	@AfterEach
	void stop() {
		dropbox.close();
	}

	@Test
	void copyFile() throws IOException {
		config.setSourcePath("docs/a.txt");
		config.setDestinationPath("dst");
		config.setFileName("b.txt");
		connector.copyFile();
		// dst did not exist before, so this also shows that the copy creates the destination
		// folder and names the file with the given file name.
		assertEquals("old", Files.readString(root.resolve("dst/b.txt")));
	}

	@Test
	void createFileMakesMissingFolders() throws IOException {
		// Neither new nor new/sub exists beforehand, so both levels must be created on the way.
		create("new/sub", "b.txt", "hello");
		assertEquals("hello", Files.readString(root.resolve("new/sub/b.txt")));
	}

	@Test
	void deleteFile() {
		config.setFolderPath("docs");
		config.setFileName("a.txt");
		connector.deleteFile();
		assertFalse(Files.exists(root.resolve("docs/a.txt")));
	}

	@Test
	void extractFolderWritesFoldersAndFiles() throws IOException {
		Files.createDirectories(root.resolve("out"));
		extract(false);
		// Each zip entry holds its own name as content, so the text read back shows which entry
		// landed where.
		assertEquals("a.txt", Files.readString(root.resolve("out/zip/a.txt")));
		assertEquals("d/b.txt", Files.readString(root.resolve("out/zip/d/b.txt")));
	}

	@Test
	void getFileContent() throws IOException {
		config.setFolderPath("docs");
		config.setFileName("a.txt");
		assertEquals("old", text(connector.getFileContent()));
	}

	@Test
	void getFileMetadataOfFileAndOfFolder() throws IOException {
		config.setFolderPath("docs");
		config.setFileName("a.txt");
		String file = text(connector.getFileMetadata());
		// The Id differs per path, so only the part up to it is matched; Size 3 comes from "old".
		assertTrue(file.contains("<Metadata isFolder=\"false\"><Name>a.txt</Name><Path>/docs/a.txt</Path><Id>"), file);
		assertTrue(file.contains("</LastModified><Size>3</Size>"), file);
		// An empty file name makes the call describe the folder itself, giving Name docs and Path
		// /docs.
		config.setFileName("");
		String folder = text(connector.getFileMetadata());
		assertTrue(folder.contains("<Metadata isFolder=\"true\"><Name>docs</Name><Path>/docs</Path><Id>"), folder);
	}

	@Test
	void listFolderAndRoot() throws IOException {
		// Slashes at both ends are accepted; "/" and null both list the account root, whose only
		// entry is the docs folder.
		config.setFolderPath("/docs/");
		assertTrue(text(connector.listFolder()).contains("<Result><Entry isFolder=\"false\">a.txt</Entry></Result>"));
		config.setFolderPath("/");
		assertTrue(text(connector.listFolder()).contains("<Result><Entry isFolder=\"true\">docs</Entry></Result>"));
		config.setFolderPath(null);
		assertTrue(text(connector.listFolder()).contains("<Result><Entry isFolder=\"true\">docs</Entry></Result>"));
	}

	@Test
	void updateFile() throws IOException {
		config.setFolderPath("docs");
		config.setFileName("a.txt");
		// The file already exists, so this passing shows that an update replaces content in place
		// rather than making a Copy_of_ name.
		connector.updateFile(document("new".getBytes(StandardCharsets.UTF_8)));
		assertEquals("new", Files.readString(root.resolve("docs/a.txt")));
	}

	@Test
	void takenNamesArePrefixedPerMatchOrOverwritten() throws IOException {
		// a.txt is taken, so this lands as Copy_of_a.txt; the next call finds a.txt and
		// Copy_of_a.txt both taken and adds one prefix per match, giving Copy_of_Copy_of_a.txt.
		create("docs", "a.txt", "second");
		create("docs", "a.txt", "third");
		assertEquals("second", Files.readString(root.resolve("docs/Copy_of_a.txt")));
		assertEquals("third", Files.readString(root.resolve("docs/Copy_of_Copy_of_a.txt")));
		create("docs", "a", "partial");
		assertEquals("partial", Files.readString(root.resolve("docs/a")));
		// With overwrite on, the taken name is replaced instead of getting a third Copy_of_
		// prefix.
		config.setOverwrite(true);
		create("docs", "a.txt", "fourth");
		assertEquals("fourth", Files.readString(root.resolve("docs/a.txt")));
		assertFalse(Files.exists(root.resolve("docs/Copy_of_Copy_of_Copy_of_a.txt")));
		// A folder path of "/" writes into the account root itself.
		create("/", "a.txt", "nested");
		assertEquals("nested", Files.readString(root.resolve("a.txt")));
	}

	@Test
	void updateOfMissingFileFailsWithErrorStatus() {
		config.setFolderPath("docs");
		config.setFileName("missing.txt");
		AdapterExecutionException e = assertThrows(AdapterExecutionException.class,
				() -> connector.updateFile(document(new byte[0])));
		assertEquals("The file could not be found", e.getMessage());
		assertTrue(connector.getStatus().isError());
	}

	@Test
	void extractWithOverwriteRemovesOldFolderFirst() throws IOException {
		// A folder named zip elsewhere under out must survive when the overwrite removes out/zip.
		Files.createDirectories(root.resolve("out/old/zip"));
		extract(true);
		// This file exists only after the first extract, so its absence after the second shows
		// that overwrite empties out/zip before writing.
		Files.writeString(root.resolve("out/zip/stale.txt"), "stale");
		extract(true);
		assertTrue(Files.exists(root.resolve("out/old/zip")));
		assertFalse(Files.exists(root.resolve("out/zip/stale.txt")));
		assertTrue(Files.exists(root.resolve("out/zip/d/b.txt")));
	}

	@Test
	void extractChecksDuplicatesInTheFolderItWritesTo() throws IOException {
		Files.createDirectories(root.resolve("out"));
		// A file of the same name in the parent folder must not cause a rename inside out/zip.
		Files.writeString(root.resolve("out/a.txt"), "unrelated");
		extract(false);
		assertTrue(Files.exists(root.resolve("out/zip/a.txt")));
		assertFalse(Files.exists(root.resolve("out/zip/Copy_of_a.txt")));
		// Overwrite must not touch out/a.txt either, because it lies outside the folder being
		// written.
		extract(true);
		assertEquals("unrelated", Files.readString(root.resolve("out/a.txt")));
	}

	@Test
	void wrongTokenFails() {
		config.setAccessToken("wrong");
		config.setFolderPath("docs");
		assertThrows(AdapterExecutionException.class, connector::listFolder);
	}

	private void create(String folderPath, String fileName, String content) {
		config.setFolderPath(folderPath);
		config.setFileName(fileName);
		connector.createFile(document(content.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Extracts a zip holding a.txt, the folder d/ and d/b.txt, each file holding its own name, into
	 * /out/zip.
	 */
	private void extract(boolean overwrite) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// "d/" is a folder entry and gets no bytes; d/b.txt then lies inside it.
			for (String name : new String[] { "a.txt", "d/", "d/b.txt" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.endsWith("/") ? new byte[0] : name.getBytes(StandardCharsets.UTF_8));
			}
		}
		// The leading slash is deliberate; the extract writes into /out/zip.
		config.setFolderPath("/out");
		config.setFolderName("zip");
		config.setOverwrite(overwrite);
		connector.extractFolder(document(bytes.toByteArray()));
	}

	private static X4Document document(byte[] content) {
		// Charset and MIME type are passed as null, since only the bytes matter to these tests.
		return X4DocumentFactory.createX4Document(new ByteArrayInputStream(content), null, null);
	}

	private static String text(X4Document document) throws IOException {
		return new String(document.getAsInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
