/*
 * Holds the settings that the connector's operations read. The access token builds the client, the
 * path and name fields are joined into remote paths, and the overwrite flag chooses between
 * deleting an existing item and writing under a prefixed name. The annotations describe each field
 * to the adapter framework, and only accessToken is marked non-optional.
 */
package de.lanritro.x4.adapter.dropbox;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class DropBoxConfiguration {

	@AdapterParameter(displayName = "accessToken", dataType = AdapterParameterDataType.STRING, description = "The accessToken to connect to your Dropbox account", optional = false)
	private String accessToken;

	/**
	 * A null or empty value resolves to the root "/", and calls that search or list pass the empty
	 * string for that root.
	 */
	@AdapterParameter(displayName = "folderPath", dataType = AdapterParameterDataType.STRING, description = "Folder path (if you create a file and the folder(s) does not exist(s), they will be created)", optional = true)
	private String folderPath;

	@AdapterParameter(displayName = "fileName", dataType = AdapterParameterDataType.STRING, description = "File name under which the file is saved", optional = true)
	private String fileName;

	/**
	 * Only a leading slash is added to this value, so it must name the file itself: "docs/a.txt"
	 * becomes "/docs/a.txt".
	 */
	@AdapterParameter(displayName = "sourcePath", dataType = AdapterParameterDataType.STRING, description = "Source path + fileName for copy", optional = true)
	private String sourcePath;

	/**
	 * The connector adds missing slashes itself, so "backup" becomes "/backup/".
	 */
	@AdapterParameter(displayName = "destinationPath", dataType = AdapterParameterDataType.STRING, description = "Destination path for copy. The destination path should always start and end with a Slash '/'", optional = true)
	private String destinationPath;

	/**
	 * Extracted entries go under folderPath + folderName + "/", so folder "/out/" and name "zip"
	 * give "/out/zip/".
	 */
	@AdapterParameter(displayName = "folderName", dataType = AdapterParameterDataType.STRING, description = "Folder name, used for extracting ZipFiles", optional = true)
	private String folderName;

	/**
	 * As a primitive this stays false until it is set.
	 */
	@AdapterParameter(displayName = "overwrite", dataType = AdapterParameterDataType.BOOLEAN, description = "Overwrite flag")
	private boolean overwrite;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public boolean getOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}
}
