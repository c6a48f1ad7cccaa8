/*
 * Wraps a list of DeviceContainerElement that starts empty. There is no setter, so callers add to
 * the list the getter returns.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * The device containers a device belongs to.
 */
public class DeviceContainerListElement {

	private List<DeviceContainerElement> deviceContainers = new ArrayList<>();

	public List<DeviceContainerElement> getDeviceContainers() {
		return deviceContainers;
	}
}
