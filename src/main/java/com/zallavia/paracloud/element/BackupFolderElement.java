/*
 * Holds one folder path string, read through its getter and null until bound.
 */
package com.zallavia.paracloud.element;

/**
 * A backup folder, identified by its path.
 */
public class BackupFolderElement {

	private String folderPath;

	public String getFolderPath() {
		return folderPath;
	}
}
