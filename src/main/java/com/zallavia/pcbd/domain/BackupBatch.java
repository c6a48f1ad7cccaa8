/*
 * Bean of one backup or restore run, which EventHubDao updates by deviceUUID, restore flag and
 * status.
 */
package com.zallavia.pcbd.domain;

/**
 * One backup (or restore, when restore is true) run of a device. A running batch has status
 * STARTED; stopping or pausing it sets its status and error code.
 */
public class BackupBatch {

	private String userName;

	private String deviceUUID;

	/**
	 * False marks a backup run; only true marks a restore run.
	 */
	private boolean restore;

	private String status;

	private String errorCode;

	public String getUserName() {
		return userName;
	}
}
