/*
 * Bundles a device and its backup and sync policy elements into one reply. Each part is set
 * through its own setter and is null until then, so any of the three may be null in a reply.
 */
package com.zallavia.paracloud.element;

/**
 * The answer to a device registration: the registered device and the backup and sync policies
 * that apply to it.
 */
public class DeviceRegistrationElement {

	private DeviceElement deviceElement;

	private BluSyncGroupBackupPolicyElement backupPolicyElement;

	private BluSyncGroupSyncPolicyElement syncPolicyElement;

	public void setDeviceElement(DeviceElement deviceElement) {
		this.deviceElement = deviceElement;
	}

	public void setBackupPolicyElement(BluSyncGroupBackupPolicyElement backupPolicyElement) {
		this.backupPolicyElement = backupPolicyElement;
	}

	public void setSyncPolicyElement(BluSyncGroupSyncPolicyElement syncPolicyElement) {
		this.syncPolicyElement = syncPolicyElement;
	}
}
