/*
 * Holds one restore source: its backup id, its path, and whether it is a folder. The accessors are
 * plain and do no checks, so an unset path stays null.
 */
package com.zallavia.pcbd.domain;

/**
 * The backed-up file or folder a restore event restores. The id is the backup id the portal
 * sends in its FileElement.
 */
public class FileInfo {

	private String id;
	private String filePath;
	/**
	 * False on a new instance, so a FileInfo counts as a single file until setFolder(true) is
	 * called.
	 */
	private boolean folder;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}
}
