/*
 * A mutable holder that carries a list of DeviceElement objects through a plain getter and setter.
 */
package com.zallavia.paracloud.element.response;

import com.zallavia.paracloud.element.DeviceElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of devices as the device routes return it.
 */
public class DeviceElementResponse {

	/**
	 * Starts as an empty list, so getDevices returns null only after setDevices(null); the setter
	 * keeps the caller's own list, not a copy.
	 */
	private List<DeviceElement> devices = new ArrayList<>();

	public List<DeviceElement> getDevices() {
		return devices;
	}

	public void setDevices(List<DeviceElement> devices) {
		this.devices = devices;
	}
}
