/*
 * Read-only view of one stored file revision: its consolidated image, size, path and owner. No
 * setters are declared, so the values come only from whatever fills the fields.
 */
package com.zallavia.pcbd.domain;

/**
 * One stored revision of a backed-up file, pointing to its consolidated image.
 */
public class FileRevision {

	private ConsolidatedImage consolidatedImage;
	private long size;
	private String fSPath;
	private String userName;

	public ConsolidatedImage getConsolidatedImage() {
		return consolidatedImage;
	}

	public long getSize() {
		return size;
	}

	public String getfSPath() {
		return fSPath;
	}

	public String getUserName() {
		return userName;
	}
}
