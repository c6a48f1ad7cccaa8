/*
 * Read-only: a policy name and its device cap, which is zero when nothing has set it.
 */
package com.zallavia.pcsd.domain;

/**
 * A sync policy, found by its name. noOfDevicesAllowed caps the devices of a sync user.
 */
public class SyncPolicy {

	private String policyName;
	private int noOfDevicesAllowed;

	public String getPolicyName() {
		return policyName;
	}

	public int getNoOfDevicesAllowed() {
		return noOfDevicesAllowed;
	}
}
