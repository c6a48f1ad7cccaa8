/*
 * Mutable bean of a named container whose members are device UUID strings, not Device objects.
 */
package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

/**
 * A named container of devices, the devices given by their UUIDs. Names are unique in a cloud,
 * ignoring case.
 */
public class DeviceContainer {

	private ObjectId id;

	private String containerName;

	/**
	 * Starts empty. setDevices keeps the caller's list itself, so later changes to that list show
	 * up here.
	 */
	private List<String> devices = new ArrayList<>();

	public ObjectId getId() {
		return id;
	}

	/**
	 * Unlike most domain beans here, the id has a setter, so callers can assign it.
	 */
	public void setId(ObjectId id) {
		this.id = id;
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
