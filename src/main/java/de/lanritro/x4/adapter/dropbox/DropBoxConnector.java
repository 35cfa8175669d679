/*
 * Exposes Dropbox file operations to the adapter framework. Each operation builds a new client
 * from the configured token, turns the configured folder path and names into absolute paths, and
 * then calls the Dropbox API. Writes by create, copy and zip extraction first pass the target name
 * through a duplicate check, which either deletes an existing item when overwrite is set or
 * prefixes the name with "Copy_of_". Metadata and folder listings are returned as small XML
 * documents. Dropbox errors are wrapped in AdapterExecutionException, and the configuration bean
 * is the only shared state, read afresh on every call.
 */
package de.lanritro.x4.adapter.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchErrorException;
import com.dropbox.core.v2.files.SearchMatch;
import com.google.common.annotations.VisibleForTesting;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterIcon;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * The DropBoxConnector provides functions to manage files and folders for the
 * Dropbox cloud service.
 * 
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Dropbox Connector", category = "Cloud", description = "Connects to the Dropbox cloud service and provides cloud storage data management functions.", version = "1.0.0", configurationBeanClass = DropBoxConfiguration.class)
@AdapterIcon(icon16 = "/dropboxIcons/dropbox-16.png", icon24 = "/dropboxIcons/dropbox-24.png", icon32 = "/dropboxIcons/dropbox-32.png", icon48 = "/dropboxIcons/dropbox-48.png")
public class DropBoxConnector extends BaseAdapter {

	/**
	 * Returned by getConfigurationBean and replaceable through setConfiguration; every operation
	 * reads it at call time, so a change applies from the next call on.
	 */
	private DropBoxConfiguration config = new DropBoxConfiguration();

	@Override
	public DropBoxConfiguration getConfigurationBean() {
		return config;
	}

	/**
	 * Copies the selected file to the given target path.
	 */
	@AdapterOperation(name = "CopyFile")
	public void copyFile() {
		try {
			DbxClientV2 client = setup();
			// The source gets only a leading slash because it names the file itself; the
			// destination is a folder and gets slashes at both ends.
			String sourcePath = ensureSlashAtStart(config.getSourcePath());
			String destinationPath = ensureSlashAtStartAndEnd(config.getDestinationPath());
			// The name may come back with "Copy_of_" prefixes, or the existing item may already
			// have been deleted when overwrite is set.
			String file = checkForDuplicate(client, destinationPath, config.getFileName());
			client.files().copyV2(sourcePath, destinationPath + file);
		} catch (DbxException e) {
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * Creates a new file in the given path.
	 * 
	 * @param input
	 */
	@AdapterOperation(name = "CreateFile")
	public void createFile(X4Document input) {
		try {
			upload(input);
		} catch (DbxException | IOException e) {
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * Deletes the selected file in the given path.
	 */
	@AdapterOperation(name = "DeleteFile")
	public void deleteFile() {
		try {
			DbxClientV2 client = setup();
			// A null folder path yields "/", so the file is deleted from the root.
			client.files().deleteV2(ensureSlashAtStartAndEnd(config.getFolderPath()) + config.getFileName());
		} catch (DbxException e) {
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * Extracts the zip file to the given path.
	 * 
	 * @param input
	 */
	@AdapterOperation(name = "ExtractFolder")
	public void extractFolder(X4Document input) {
		try {
			DbxClientV2 client = setup();
			extractFolder(input, client);
		} catch (DbxException | IOException e) {
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * Gives you the Content of the selected file.
	 * 
	 * @return X4Document
	 */
	@AdapterOperation(name = "GetFileContent ")
	public X4Document getFileContent() {
		try {
			DbxClientV2 client = setup();
			String path = ensureSlashAtStartAndEnd(config.getFolderPath()) + config.getFileName();
			InputStream content = client.files().download(path).getInputStream();
			return X4DocumentFactory.createX4Document(content, null, null);

		} catch (DbxException e) {
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * Gives you the Metadata of the selected file.
	 * 
	 * @return X4Document
	 */
	@AdapterOperation(name = "GetFileMetadata ")
	public X4Document getFileMetadata() {
		try {
			DbxClientV2 client = setup();
			String file = ensureSlashAtStartAndEnd(config.getFolderPath()) + config.getFileName();
			// getMetadata takes a path with no trailing slash. One appears here when fileName is
			// empty: folder "docs" with no name gives "/docs/" and then "/docs", so the folder's
			// own metadata is returned.
			file = StringUtils.removeEnd(file, "/");
			Metadata metadata = client.files().getMetadata(file);
			return getMetadata(metadata);
		} catch (DbxException e) {
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * Lists the entries of the selected folder.
	 * 
	 * @return X4Document
	 */
	@AdapterOperation(name = "ListFolder")
	public X4Document listFolder() {
		try {
			DbxClientV2 client = setup();
			Document resultDoc = DocumentFactory.getInstance().createDocument();
			Element resRoot = resultDoc.addElement("Result");
			// Every entry becomes a child of the Result root; see list.
			list(client, resRoot, ensureSlashAtStartAndEnd(config.getFolderPath()));
			return X4DocumentFactory.createX4Document(resultDoc, StandardCharsets.UTF_8.name(), "text/xml");
		} catch (DbxException e) {
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * Updates the content of the selected file.
	 * 
	 * @param input
	 */
	@AdapterOperation(name = "UpdateFile")
	public void updateFile(X4Document input) {
		try {
			update(input);
		} catch (DeleteErrorException e) {
			getStatus().setError();
			throw new AdapterExecutionException("The file could not be found");
		} catch (DbxException | IOException e) {
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * Marked for tests, which can override it to return a stubbed client.
	 */
	@VisibleForTesting
	protected DbxClientV2 setup() {
		// A new client is built for each operation, and no client is kept between calls.
		DbxRequestConfig dbxConfig = DbxRequestConfig.newBuilder("dropbox/X4").build();
		return new DbxClientV2(dbxConfig, config.getAccessToken());
	}

	/**
	 * A slash must be placed at the start of the passed parameter.
	 * 
	 * @param path
	 * @return path
	 */
	private String ensureSlashAtStart(String path) {
		// Null becomes empty first, so null or "" gives "/" and "a/b" gives "/a/b"; a leading
		// slash that is already there is kept.
		return StringUtils.prependIfMissing(StringUtils.defaultString(path), "/");
	}

	/**
	 * A slash must be placed at the start and at the end of the passed
	 * parameter.
	 * 
	 * @param path
	 * @return path
	 */
	private String ensureSlashAtStartAndEnd(String path) {
		// For example, null gives "/", "docs" gives "/docs/", and "/docs/" stays unchanged.
		path = ensureSlashAtStart(path);
		path = StringUtils.appendIfMissing(path, "/");
		return path;
	}

	/**
	 * Resolves the target name through checkForDuplicate before writing and returns the name
	 * actually used, which createFile ignores.
	 */
	private String upload(X4Document input) throws DbxException, IOException {
		DbxClientV2 client = setup();
		String folderPath = ensureSlashAtStartAndEnd(config.getFolderPath());
		String fileName = checkForDuplicate(client, folderPath, config.getFileName());
		client.files().uploadBuilder(folderPath + fileName).uploadAndFinish(input.getAsInputStream());
		return fileName;
	}

	private void extractFolder(X4Document input, DbxClientV2 client) throws DbxException, IOException {
		try (ZipInputStream zis = new ZipInputStream(input.getAsInputStream())) {
			String folderPath = ensureSlashAtStartAndEnd(config.getFolderPath());
			// Runs before any entry is written, so with overwrite set the old target folder is
			// removed first and entries are not mixed with stale ones.
			deleteIfFolderExists(client, folderPath);
			extracting(client, zis, folderPath);
		}
	}

	private void deleteIfFolderExists(DbxClientV2 client, String folderPath) throws DbxException {
		List<SearchMatch> alreadyExists = client.files().search(handleRoot(folderPath), config.getFolderName())
				.getMatches();
		// Without overwrite nothing is deleted here, and each entry goes through its own duplicate
		// check instead.
		if (config.getOverwrite() && !alreadyExists.isEmpty()) {
			for (SearchMatch match : alreadyExists) {
				// Search returns partial and nested matches as well, so only an exact path match
				// triggers the delete, and only the first one.
				boolean pathMatches = StringUtils.equalsIgnoreCase(match.getMetadata().getPathLower(),
						folderPath + config.getFolderName());
				if (pathMatches) {
					// Deleting a folder through the API also removes everything under it.
					client.files().deleteV2(folderPath + config.getFolderName());
					return;
				}
			}
		}
	}

	/**
	 * Walks the zip entries in stream order. Each entry name, inner slashes included, is passed
	 * through checkForDuplicate, so any prefix is put in front of the whole entry name.
	 */
	private void extracting(DbxClientV2 client, ZipInputStream zis, String folderPath)
			throws IOException, DbxException {
		ZipEntry entry = zis.getNextEntry();
		String folderName = config.getFolderName() + "/";
		while (entry != null) {
			// Folder "/out/", folderName "zip" and entry "a.txt" give "/out/zip/a.txt" when there
			// is no clash.
			String path = folderPath + folderName + checkForDuplicate(client, folderPath + folderName, entry.getName());
			if (entry.isDirectory()) {
				createFolder(client, path);
			} else {
				// After getNextEntry the zip stream delivers only the current entry's bytes, so
				// the upload reads exactly that entry.
				client.files().uploadBuilder(path).uploadAndFinish(zis);
			}
			entry = zis.getNextEntry();
		}
		zis.close();
	}

	private void createFolder(DbxClientV2 client, String path) throws DbxException {
		// Directory entry names end in a slash, which is stripped before the create call:
		// "/out/zip/sub/" becomes "/out/zip/sub".
		path = StringUtils.removeEnd(path, "/");
		client.files().createFolderV2(path);
	}

	/**
	 * Returns the name to write under: unchanged when path holds no item of that name, unchanged
	 * after deleting the existing item when overwrite is set, or prefixed once per search match, so
	 * two matches for "a.txt" give "Copy_of_Copy_of_a.txt".
	 */
	private String checkForDuplicate(DbxClientV2 client, String path, String name) throws DbxException {
		StringBuilder fileName = new StringBuilder(name);
		try {
			// handleRoot turns "/" into the empty string that the search call takes for the root.
			List<SearchMatch> alreadyExists = client.files().search(handleRoot(path), name).getMatches();
			// The match is case-insensitive against the lower-cased path, so "/Docs/A.txt" matches
			// "/docs/a.txt".
			if (alreadyExists.stream()
					.anyMatch(match -> StringUtils.equalsIgnoreCase(match.getMetadata().getPathLower(), path + name))) {
				if (config.getOverwrite()) {
					client.files().deleteV2(path + name);
				} else {
					for (int i = 0; i < alreadyExists.size(); i++) {
						fileName.insert(0, "Copy_of_");
					}
				}
			}
			return fileName.toString();
		} catch (SearchErrorException e) {
			return fileName.toString();
		}
	}

	/**
	 * Builds a Metadata root with Name and Path elements, then adds the isFolder attribute and the
	 * elements for the item's type.
	 */
	private X4Document getMetadata(Metadata metadata) {
		Document metaDoc = DocumentFactory.getInstance().createDocument();
		Element metaRoot = metaDoc.addElement("Metadata");
		createDefaultMetadataElements(metaRoot, metadata);
		checkMetadataType(metadata, metaRoot, true);
		return X4DocumentFactory.createX4Document(metaDoc, StandardCharsets.UTF_8.name(), "text/xml");
	}

	private void createDefaultMetadataElements(Element metaRoot, Metadata metadata) {
		metaRoot.addElement("Name").addText(metadata.getName());
		metaRoot.addElement("Path").addText(metadata.getPathDisplay());
	}

	/**
	 * Anything that is not file metadata is treated as a folder. With createMetadata false, as in
	 * listings, only the isFolder attribute is set.
	 */
	private void checkMetadataType(Metadata metadata, Element metaRoot, boolean createMetadata) {
		if (metadata instanceof FileMetadata) {
			FileMetadata fileMeta = (FileMetadata) metadata;
			metaRoot.addAttribute("isFolder", "false");
			if (createMetadata) {
				createFileMetadataElements(metaRoot, fileMeta);
			}
		} else {
			FolderMetadata folderMeta = (FolderMetadata) metadata;
			metaRoot.addAttribute("isFolder", "true");
			if (createMetadata) {
				metaRoot.addElement("Id").addText(folderMeta.getId());
			}
		}
	}

	private void createFileMetadataElements(Element metaRoot, FileMetadata fileMeta) {
		metaRoot.addElement("Id").addText(fileMeta.getId());
		// The server time is written as an ISO local date-time in the JVM's default zone, with no
		// offset in the text.
		String lastModified = DateTimeFormatter.ISO_LOCAL_DATE_TIME
				.format(fileMeta.getServerModified().toInstant().atZone(ZoneId.systemDefault()));
		metaRoot.addElement("LastModified").addText(lastModified);
		metaRoot.addElement("Size").addText(String.valueOf(fileMeta.getSize()));
	}

	/**
	 * Collects every page through the cursor until getHasMore is false, then writes one Entry per
	 * item, carrying the item's name as text and an isFolder attribute.
	 */
	private void list(DbxClientV2 client, Element resRoot, String path) throws DbxException {
		ListFolderResult result = client.files().listFolder(handleRoot(path));
		List<Metadata> entries = new ArrayList<>(result.getEntries());
		while (result.getHasMore()) {
			result = client.files().listFolderContinue(result.getCursor());
			entries.addAll(result.getEntries());
		}
		for (Metadata metadata : entries) {
			Element meta = resRoot.addElement("Entry");
			checkMetadataType(metadata, meta, false);
			meta.setText(metadata.getName());
		}
	}

	/**
	 * The root "/" becomes the empty string the API uses for the root; any other path, including
	 * one with a trailing slash, passes unchanged.
	 */
	private String handleRoot(String path) {
		if (path.equals("/")) {
			return "";
		}
		return path;
	}

	/**
	 * Deletes and then uploads at the same path, so the file must already exist; if the delete
	 * throws, nothing is uploaded.
	 */
	private void update(X4Document input) throws DbxException, IOException {
		DbxClientV2 client = setup();
		String path = ensureSlashAtStartAndEnd(config.getFolderPath()) + config.getFileName();
		client.files().deleteV2(path);
		client.files().uploadBuilder(path).uploadAndFinish(input.getAsInputStream());
	}

	/**
	 * Replaces the bean that getConfigurationBean returns and that every operation reads.
	 */
	@VisibleForTesting
	protected void setConfiguration(DropBoxConfiguration config) {
		this.config = config;
	}
}
