/*
 * Wraps a list of DeviceElement that starts empty. There is no setter, so callers add to the list
 * the getter returns.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of devices a client sends, e.g. device name and user name pairs to look up.
 */
public class DeviceListElement {

	private List<DeviceElement> deviceList = new ArrayList<>();

	public List<DeviceElement> getDeviceList() {
		return deviceList;
	}
}
