/*
 * Holds only a schedule name, exposed through a getter.
 */
package com.zallavia.pcbd.domain;

/**
 * A backup schedule of a backup policy, matched by name.
 */
public class Schedule {

	private String scheduleName;

	public String getScheduleName() {
		return scheduleName;
	}
}
