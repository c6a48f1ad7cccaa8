/*
 * Carries a container's id, name and device UUID list as a mutable bean. The device list starts
 * empty, but setDevices stores whatever list it is given, null included. The getter returns that
 * same list, so callers share it.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * A named container of devices, the devices given by their UUIDs.
 */
public class DeviceContainerElement {

	/** Hex id of the stored container; given when editing, absent when creating. */
	private String containerId;

	private String containerName;

	private List<String> devices = new ArrayList<>();

	public String getContainerId() {
		return containerId;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public List<String> getDevices() {
		return devices;
	}

	public void setDevices(List<String> devices) {
		this.devices = devices;
	}
}
