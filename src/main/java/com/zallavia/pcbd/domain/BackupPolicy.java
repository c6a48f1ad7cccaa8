/*
 * Bean of a backup policy, with getters only.
 */
package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

/**
 * A named backup policy: its folders, schedules and the number of devices a user may back up.
 * policyModifiedTime tells devices when to refresh the policy.
 */
public class BackupPolicy {

	private ObjectId id;

	private String policyName;

	/**
	 * Both lists start empty. The getters return the live lists, so changes made through them
	 * alter the policy itself.
	 */
	private List<BackupFolders> backupFolders = new ArrayList<>();

	private List<Schedule> schedules = new ArrayList<>();

	private int noOfDevicesAllowed;

	private long policyModifiedTime;

	public ObjectId getId() {
		return id;
	}

	public String getPolicyName() {
		return policyName;
	}

	public List<BackupFolders> getBackupFolders() {
		return backupFolders;
	}

	public List<Schedule> getSchedules() {
		return schedules;
	}

	public int getNoOfDevicesAllowed() {
		return noOfDevicesAllowed;
	}
}
