/*
 * Write-only bean for one search entry. Setters record the cloud, the consolidated image the file
 * belongs to, where the file sits (folder URL, file name, path), its owner, its size text, its
 * modification time and its state. Nothing here checks the values or reads them back, so the
 * writer has to set present and status together.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * Search entry of one backed-up file. present is false and status "DELETED" for a removed file,
 * present true and status "ACTIVE" otherwise. The size is kept as text.
 */
public class SearchIndex {

	/**
	 * Cloud id as an int; zero on a new instance until set.
	 */
	private int cloudId;
	private ObjectId consolidatedImageId;
	private boolean present;
	private String abstractFolderUrl;
	private String fileName;
	private boolean folder;
	private String size;
	private long lastModifiedTime;
	private String fsPath;
	private String userName;
	/**
	 * Flag for an entry of a mini cloud; false unless set.
	 */
	private boolean miniCloud;
	private String status;

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public void setConsolidatedImageId(ObjectId consolidatedImageId) {
		this.consolidatedImageId = consolidatedImageId;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public void setAbstractFolderUrl(String abstractFolderUrl) {
		this.abstractFolderUrl = abstractFolderUrl;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public void setFsPath(String fsPath) {
		this.fsPath = fsPath;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
