/*
 * Mirrors DeviceContainerElement's three fields but exposes only setters, so values come in only
 * through them. The device list starts empty, and setDevices replaces it with the given list, null
 * included.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * A device container as listed for editing: its name and its devices by UUID.
 */
public class EditDeviceContainerElement {

	/** Hex id of the stored container, to send back when editing it. */
	private String containerId;

	private String containerName;

	private List<String> devices = new ArrayList<>();

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public void setDevices(List<String> devices) {
		this.devices = devices;
	}
}
