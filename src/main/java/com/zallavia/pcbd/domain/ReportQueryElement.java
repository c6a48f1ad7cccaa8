/*
 * Holds one selection string, read through its only getter.
 */
package com.zallavia.pcbd.domain;

/**
 * Selection for a device report: comma-separated device names.
 */
public class ReportQueryElement {

	private String deviceName;

	public String getDeviceName() {
		return deviceName;
	}
}
