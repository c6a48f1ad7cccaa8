/*
 * Bean of a device's backup overview, with getters only for id, userName and policyUpdatedTime.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * The backup overview of one device: whose it is, when the agent last got in touch, when it last
 * took the policy, and the device's and user's status.
 */
public class DeviceBackupOverView {

	private ObjectId id;

	private String deviceUUID;

	private String userName;

	/**
	 * Kept apart from policyUpdatedTime, so a device can be heard from without having taken a
	 * newer policy.
	 */
	private long lastHeardTime;

	/** When the device last took its backup policy, in milliseconds. */
	private long policyUpdatedTime;

	private boolean blocked;

	private boolean userActive;

	private boolean backupEnabled;

	public ObjectId getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public long getPolicyUpdatedTime() {
		return policyUpdatedTime;
	}
}
