/*
 * Read-only bean of a cloud: its id and name, the features switched on, per-kind user limits, a
 * device limit and an external storage flag.
 */
package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A cloud (tenant) and its licence limits. The features switched on for it ("AAD Enabled",
 * "Backup Enabled", ...) are the names in cloudCustomisableDetails.
 */
public class Cloud {

	private int cloudId;

	private String cloudName;

	/**
	 * Starts as an empty list, so a new Cloud has no features switched on.
	 */
	private List<CloudCustomisableDetails> cloudCustomisableDetails = new ArrayList<>();

	/**
	 * Limits per kind of user. UserDao's count methods give the matching current numbers: all
	 * users, sync, backup and onedriveBkpEnabled.
	 */
	private int noOfUsersAllowed;

	private int noOfSyncUsersAllowed;

	private int noOfBackupUsersAllowed;

	private int noOfOdbBackupUsersAllowed;

	/**
	 * This limit is per cloud; BackupPolicy carries its own noOfDevicesAllowed.
	 */
	private int noOfDevicesAllowed;

	/** 1 when external storage is allowed. */
	private int externalStorageAllowed;

	public int getCloudId() {
		return cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

	public int getNoOfUsersAllowed() {
		return noOfUsersAllowed;
	}

	public int getNoOfSyncUsersAllowed() {
		return noOfSyncUsersAllowed;
	}

	public int getNoOfBackupUsersAllowed() {
		return noOfBackupUsersAllowed;
	}

	public int getNoOfOdbBackupUsersAllowed() {
		return noOfOdbBackupUsersAllowed;
	}

	public int getNoOfDevicesAllowed() {
		return noOfDevicesAllowed;
	}

	public int getExternalStorageAllowed() {
		return externalStorageAllowed;
	}
}
