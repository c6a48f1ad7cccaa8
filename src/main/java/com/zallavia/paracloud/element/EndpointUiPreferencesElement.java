/*
 * Holds one preference string, read through its getter and null until it is bound.
 */
package com.zallavia.paracloud.element;

/**
 * One preference of a backup policy for the endpoint's user interface, e.g. {@code PAUSE_BACKUP}.
 */
public class EndpointUiPreferencesElement {

	private String endpointsUiPreferences;

	public String getEndpointsUiPreferences() {
		return endpointsUiPreferences;
	}
}
