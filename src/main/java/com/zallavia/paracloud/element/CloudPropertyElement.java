/*
 * Holds one cloud-wide setting, the row count, as a primitive int that reads 0 until a caller sets
 * it.
 */
package com.zallavia.paracloud.element;

/**
 * Cloud-wide settings as clients see them.
 */
public class CloudPropertyElement {

	/** Rows per report page; the page size of paged listings. */
	private int reportRows;

	public int getReportRows() {
		return reportRows;
	}

	public void setReportRows(int reportRows) {
		this.reportRows = reportRows;
	}
}
