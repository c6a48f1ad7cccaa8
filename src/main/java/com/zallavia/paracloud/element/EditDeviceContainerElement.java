package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * A device container as listed for editing: its name and its devices by UUID.
 */
public class EditDeviceContainerElement {

	private String containerName;

	private List<String> devices = new ArrayList<>();

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public void setDevices(List<String> devices) {
		this.devices = devices;
	}
}
