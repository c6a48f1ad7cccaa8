/*
 * Holds one name, which is readable only through getName.
 */
package com.zallavia.pcbd.domain;

/**
 * A feature switched on for a cloud, known by its name (e.g. "AAD Enabled").
 */
public class CloudCustomisableDetails {

	private String name;

	public String getName() {
		return name;
	}
}
