/*
 * Carries a user name, two product flags and the user's devices, all written only through setters.
 * The device list starts empty, but setDevices stores the given list as is, so passing null
 * replaces it.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * What the client download page shows a user: the products the user may use and the user's
 * devices with their client versions.
 */
public class UserAnouncement {

	private String userName;

	private boolean backupEnabled;

	private boolean syncEnabled;

	private List<DeviceElement> devices = new ArrayList<>();

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setBackupEnabled(boolean backupEnabled) {
		this.backupEnabled = backupEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public void setDevices(List<DeviceElement> devices) {
		this.devices = devices;
	}
}
