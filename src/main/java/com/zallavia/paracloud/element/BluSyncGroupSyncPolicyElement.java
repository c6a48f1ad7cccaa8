/*
 * Carries a sync policy's name and allowed device count, both set through setters. The count
 * starts at 0 and the name at null.
 */
package com.zallavia.paracloud.element;

/**
 * The sync policy sent to a device at registration.
 */
public class BluSyncGroupSyncPolicyElement {

	private String policyName;

	private int noOfDevicesAllowed;

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public void setNoOfDevicesAllowed(int noOfDevicesAllowed) {
		this.noOfDevicesAllowed = noOfDevicesAllowed;
	}
}
