/*
 * Carries a list of action strings and where they go: one device UUID, a list of device UUIDs, or
 * a user name. Every accessor reads or writes its field directly with no checks, so a target
 * nobody set stays null and a reader has to test which target was filled.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

/**
 * Actions for one device (actionToDeviceUUID) or several (actionToDeviceUUIDs), as the portal
 * sends them and the agent's poll receives them.
 */
public class EventHubElement {

	private List<String> actions;
	private String actionToDeviceUUID;
	private List<String> actionToDeviceUUIDs;
	private String actionToUserName;

	public List<String> getActions() {
		return actions;
	}

	public void setActions(List<String> actions) {
		this.actions = actions;
	}

	public String getActionToDeviceUUID() {
		return actionToDeviceUUID;
	}

	public void setActionToDeviceUUID(String actionToDeviceUUID) {
		this.actionToDeviceUUID = actionToDeviceUUID;
	}

	public List<String> getActionToDeviceUUIDs() {
		return actionToDeviceUUIDs;
	}

	public void setActionToUserName(String actionToUserName) {
		this.actionToUserName = actionToUserName;
	}
}
