/*
 * Collects a policy's name, allowed device count, backup folders, schedules and endpoint UI
 * preferences for sending to a device. All three lists start null, not empty, so anything reading
 * them must allow for null when the matching setter was never called.
 */
package com.zallavia.paracloud.element;

import com.zallavia.pcbd.domain.BackupFolders;
import com.zallavia.pcbd.domain.Schedule;

import java.util.List;

/**
 * The backup policy sent to a device at registration.
 */
public class BluSyncGroupBackupPolicyElement {

	private String policyName;

	/**
	 * A primitive int, so it reads 0 until set and can never be null.
	 */
	private int noOfDevicesAllowed;

	private List<BackupFolders> backupFolders;

	private List<Schedule> schedules;

	private List<EndpointUiPreferencesElement> endpointUiPreferencesElementList;

	public List<EndpointUiPreferencesElement> getEndpointUiPreferencesElementList() {
		return endpointUiPreferencesElementList;
	}

	public void setEndpointUiPreferencesElementList(
			List<EndpointUiPreferencesElement> endpointUiPreferencesElementList) {
		this.endpointUiPreferencesElementList = endpointUiPreferencesElementList;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public void setNoOfDevicesAllowed(int noOfDevicesAllowed) {
		this.noOfDevicesAllowed = noOfDevicesAllowed;
	}

	public void setBackupFolders(List<BackupFolders> backupFolders) {
		this.backupFolders = backupFolders;
	}

	public void setSchedules(List<Schedule> schedules) {
		this.schedules = schedules;
	}
}
