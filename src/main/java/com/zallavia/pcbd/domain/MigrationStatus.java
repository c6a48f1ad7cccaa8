/*
 * Write-only record of one migration attempt. Its setters fill in which user and mail address were
 * moved, who moved them, when, whether it succeeded and why it failed. The migration test counts
 * these records with migrated set to true, one per user moved.
 */
package com.zallavia.pcbd.domain;

/**
 * Outcome of moving a user in from AAD or LDAP: who did it, when, and why it failed.
 */
public class MigrationStatus {

	private String userName;
	private String emailId;
	private String migratedBy;
	private long migratededTimestamp;
	private boolean migrated;
	private String reason;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public void setMigratedBy(String migratedBy) {
		this.migratedBy = migratedBy;
	}

	public void setMigratededTimestamp(long migratededTimestamp) {
		this.migratededTimestamp = migratededTimestamp;
	}

	public void setMigrated(boolean migrated) {
		this.migrated = migrated;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
