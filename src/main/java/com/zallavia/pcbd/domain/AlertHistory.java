/*
 * Bean with setters only, filled with the user, device, job type, batch time span and action of
 * one alert.
 */
package com.zallavia.pcbd.domain;

/**
 * An alert raised for a user's device (device limit reached, device decoupled, ...).
 */
public class AlertHistory {

	private User user;

	private Device device;

	private String jobType;

	/**
	 * The start and end times of the batch the alert refers to; as long fields, both are 0 when
	 * not set.
	 */
	private long batchStartTimestamp;

	private long batchEndTimestamp;

	private String action;

	public void setUser(User user) {
		this.user = user;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public void setBatchEndTimestamp(long batchEndTimestamp) {
		this.batchEndTimestamp = batchEndTimestamp;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
