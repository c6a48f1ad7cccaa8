/*
 * Value type for a backup folder whose identity rests on its path alone.
 */
package com.zallavia.pcbd.domain;

import java.util.Objects;

/**
 * A folder backed up under a backup policy. Two entries are the same folder when their folder
 * paths are equal (policies hold copies, matched with {@code List.contains}).
 */
public class BackupFolders {

	private String folderPath;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof is false for null, so equals(null) returns false.
		if (!(obj instanceof BackupFolders)) {
			return false;
		}
		BackupFolders other = (BackupFolders) obj;
		return Objects.equals(folderPath, other.folderPath);
	}

	/**
	 * Uses the same single field as equals, so equal entries hash alike; a null path hashes to 0.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(folderPath);
	}
}
