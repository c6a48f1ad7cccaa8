/*
 * Describes one device with identity strings, client versions, two status flags and an owner list.
 * Equality and hashing rest only on deviceUUID, so two elements with different names, types or
 * owners still compare equal when their UUIDs match.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A device as clients register, list and update it. Two elements are the same device when
 * their device UUIDs are equal (listings drop duplicates through a set).
 */
public class DeviceElement {

	/** The stored device's object id, as a hex string. */
	private String deviceId;

	private String deviceUUID;

	private String deviceName;

	private String displayName;

	private String userName;

	/** The device type, one of {@code Device.TYPE} by name (e.g. ONEDRIVE, OUTLOOK). */
	private String deviceType;

	private String osType;

	private String clientVersion;

	private String clientServiceVersion;

	private boolean blocked;

	private boolean decoupled;

	/** User names of the device's owners (its access control). */
	private List<String> owners = new ArrayList<>();

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getClientServiceVersion() {
		return clientServiceVersion;
	}

	public void setClientServiceVersion(String clientServiceVersion) {
		this.clientServiceVersion = clientServiceVersion;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public void setDecoupled(boolean decoupled) {
		this.decoupled = decoupled;
	}

	@Override
	public boolean equals(Object obj) {
		// Checked first so that an element always equals itself, even when its deviceUUID is null.
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DeviceElement)) {
			return false;
		}
		DeviceElement other = (DeviceElement) obj;
		// With a null deviceUUID this returns false against any other object, including another
		// element whose UUID is also null. For example, UUIDs "a" and "a" give true, while null
		// and null give false.
		return deviceUUID != null && deviceUUID.equals(other.deviceUUID);
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null UUID, so all elements without a UUID share one hash
		// yet never equal each other. Equal elements always share a hash because both methods use
		// the UUID alone.
		return Objects.hashCode(deviceUUID);
	}

	public List<String> getOwners() {
		return owners;
	}

	public void setOwners(List<String> owners) {
		this.owners = owners;
	}
}
