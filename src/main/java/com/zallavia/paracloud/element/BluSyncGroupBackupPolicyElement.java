package com.zallavia.paracloud.element;

import java.util.List;

/**
 * The backup policy sent to a device at registration.
 */
public class BluSyncGroupBackupPolicyElement {

	private List<EndpointUiPreferencesElement> endpointUiPreferencesElementList;

	public List<EndpointUiPreferencesElement> getEndpointUiPreferencesElementList() {
		return endpointUiPreferencesElementList;
	}

	public void setEndpointUiPreferencesElementList(
			List<EndpointUiPreferencesElement> endpointUiPreferencesElementList) {
		this.endpointUiPreferencesElementList = endpointUiPreferencesElementList;
	}
}
