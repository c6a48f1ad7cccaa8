/*
 * Names one backed-up item by its backup id and path, with a folder flag that starts false.
 * isFolder therefore reports false unless setFolder(true) is called.
 */
package com.zallavia.paracloud.element;

/**
 * The file or folder a restore is for: its backup id and full path.
 */
public class FileElement {

	private String backupId;

	private String fileCompletePath;

	private boolean folder;

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}
}
