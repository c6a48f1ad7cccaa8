/*
 * Mutable bean of a queued device action. EventHubDao matches on actionToDeviceUUID and action,
 * writes actionStatus, and reads actionToUserName for lookups by user.
 */
package com.zallavia.pcbd.domain;

/**
 * An action queued for a device (e.g. START_BACKUP, PULL_AGENTLOGS), read by the agent when it
 * polls. Copied bean to bean, so each property has a getter and a setter.
 */
public class EventHub {

	/** Status of the work an action starts on a OneDrive or Outlook device. */
	public enum ODSTATUS {
		/**
		 * odStatus is a String, so compare it with ODSTATUS.STARTED.name(), not with the enum
		 * constant.
		 */
		STARTED
	}

	/**
	 * Together with actionToDeviceUUID, this forms the key EventHubDao uses to update, find and
	 * delete actions.
	 */
	private String action;
	private String actionBy;
	/**
	 * The only field that changeStatus writes on stored actions.
	 */
	private String actionStatus;
	/**
	 * Matched only by getActionsByUserNameAndActionByDeviceUUID; the other lookups ignore it.
	 */
	private String actionToUserName;
	/**
	 * The device the action is for; every action query in EventHubDao filters on it.
	 */
	private String actionToDeviceUUID;
	private String odStatus;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public String getActionToUserName() {
		return actionToUserName;
	}

	public void setActionToUserName(String actionToUserName) {
		this.actionToUserName = actionToUserName;
	}

	public String getActionToDeviceUUID() {
		return actionToDeviceUUID;
	}

	public void setActionToDeviceUUID(String actionToDeviceUUID) {
		this.actionToDeviceUUID = actionToDeviceUUID;
	}

	public String getOdStatus() {
		return odStatus;
	}

	public void setOdStatus(String odStatus) {
		this.odStatus = odStatus;
	}
}
