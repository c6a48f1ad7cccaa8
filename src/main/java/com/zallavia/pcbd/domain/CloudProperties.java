/*
 * Read-only bean of two cloud settings, with getters and no setters.
 */
package com.zallavia.pcbd.domain;

/**
 * Cloud-wide settings (one per cloud).
 */
public class CloudProperties {

	/** Users dropped from AAD are soft-blocked instead of blocked. */
	private boolean softBlockEnabled;

	/** Rows per report page. */
	private int reportRows;

	public boolean isSoftBlockEnabled() {
		return softBlockEnabled;
	}

	public int getReportRows() {
		return reportRows;
	}
}
