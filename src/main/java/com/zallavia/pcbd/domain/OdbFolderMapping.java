/*
 * Holds a folder name, a device UUID and a user name as plain fields, with no accessors declared.
 */
package com.zallavia.pcbd.domain;

/**
 * Maps the folder a device's data goes to in OneDrive (the device name) to the device's UUID and
 * user; one mapping per device, written at registration.
 */
public class OdbFolderMapping {

	private String folderName;

	private String deviceUUID;

	private String userName;
}
