/*
 * Bean with setters only, filled field by field before UserDao.saveAudit inserts it as a new
 * document.
 */
package com.zallavia.pcbd.domain;

/**
 * One audit entry: who did what to which object, through what (Portal, AAD, ...), and when.
 */
public class AuditHistory {

	private String action;

	private String actionByUserName;

	private String actionOnObject;

	private String actionUsingObject;

	/**
	 * As a long field, it stays 0 when setTimestamp is never called.
	 */
	private long timestamp;

	private int actionType;

	public void setAction(String action) {
		this.action = action;
	}

	public void setActionByUserName(String actionByUserName) {
		this.actionByUserName = actionByUserName;
	}

	public void setActionOnObject(String actionOnObject) {
		this.actionOnObject = actionOnObject;
	}

	public void setActionUsingObject(String actionUsingObject) {
		this.actionUsingObject = actionUsingObject;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}
}
