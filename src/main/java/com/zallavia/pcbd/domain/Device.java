/*
 * Bean of a registered device, holding its UUID, names, user, type, software versions, blocked and
 * decoupled flags, and a list of owners. Only owners can be changed through a setter; the other
 * properties are read-only here.
 */
package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

/**
 * A registered device of a user, known by its device UUID.
 */
public class Device {

	/** Device types that are not endpoints but Office 365 backups. */
	public enum TYPE {
		/**
		 * deviceType holds a String, so compare it with these constants through name(), not with
		 * the enum itself.
		 */
		ONEDRIVE, OUTLOOK
	}

	private ObjectId id;

	private String deviceUUID;

	private String deviceName;

	private String displayName;

	private String userName;

	/** One of {@link TYPE} by name, or null for an endpoint. */
	private String deviceType;

	private String osType;

	private String clientVersion;

	private String clientServiceVersion;

	/**
	 * blocked and decoupled are separate flags, and both can be set at once.
	 */
	private boolean blocked;

	private boolean decoupled;

	/** User names of the device's owners (its access control). */
	private List<String> owners = new ArrayList<>();

	public ObjectId getId() {
		return id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * A single user name, separate from the owners list.
	 */
	public String getUserName() {
		return userName;
	}

	public String getOsType() {
		return osType;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public String getClientServiceVersion() {
		return clientServiceVersion;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public boolean isDecoupled() {
		return decoupled;
	}

	/**
	 * Returns the live list, so adding or removing through it changes the device's owners.
	 */
	public List<String> getOwners() {
		return owners;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list change the owners
	 * here.
	 */
	public void setOwners(List<String> owners) {
		this.owners = owners;
	}
}
