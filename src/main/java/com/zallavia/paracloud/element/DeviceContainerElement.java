package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * A named container of devices, the devices given by their UUIDs.
 */
public class DeviceContainerElement {

	private String containerName;

	private List<String> devices = new ArrayList<>();

	public String getContainerName() {
		return containerName;
	}
}
