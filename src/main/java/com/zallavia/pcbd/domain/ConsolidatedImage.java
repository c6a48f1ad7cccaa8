/*
 * Read-only bean of one backed-up entry: its path and name on the device, whether it is a folder,
 * its modified time and a miniCloud flag.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * The current state of one backed-up file or folder, which its revisions point to.
 */
public class ConsolidatedImage {

	private ObjectId id;

	private String devicePath;

	private String fileName;

	/**
	 * Files and folders share this type, and only this flag tells them apart.
	 */
	private boolean folder;

	private long modifiedTime;

	private boolean miniCloud;

	public ObjectId getId() {
		return id;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isFolder() {
		return folder;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}
}
