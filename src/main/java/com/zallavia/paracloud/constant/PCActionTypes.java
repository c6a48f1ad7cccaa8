/*
 * Names each audited action and maps it to a fixed integer code.
 */
package com.zallavia.paracloud.constant;

/**
 * Kinds of action recorded in the audit history. Each kind is stored as its number
 * ({@link #getActionTypeValue()}), which stays fixed once written.
 */
public enum PCActionTypes {

	/**
	 * Numbers are written out, not taken from ordinal(), so adding or reordering constants leaves
	 * stored numbers unchanged; a new kind needs a number not yet used.
	 */
	LOGIN(1),
	VALIDATION_FAIL(2),
	DEVICE_REGISTER(3),
	DEVICE_UPDATE(4),
	DEVICE_BLOCK(5),
	DEVICE_UNBLOCK(6),
	DEVICE_DELETE(7),
	DEVICE_DECOUPLE(8),
	UPDATED_DEVICE_DISPLAY_NAME(9),
	NO_POLICY_MAP(10),
	CREATE_CONTAINER(11),
	UPDATE_CONTAINER(12),
	DELETE_CONTAINER(13),
	AAD_USER_MIGRATION(14),
	AD_USER_MIGRATION(15),
	ADD_USER_MIGRATION(16),
	AAD_USER_BLOCKED(17),
	AAD_USER_UNBLOCKED(18),
	START_BACKUP(19),
	STOP_BACKUP(20),
	PAUSE_BACKUP(21),
	CANCEL_BACKUP(22),
	STOP_BACKUP_WHILE_RESTORE(23),
	START_RESTORE(24),
	STOP_RESTORE(25),
	PULL_AGENTLOGS_ENABLE(26),
	PULL_AGENTLOGS_DISABLE(27),
	PULL_HISTORICAL_LOGS_ENABLE(28),
	PULL_HISTORICAL_LOGS_DISABLE(29),
	DATABASES(30),
	SETUP_LOGS(31);

	private final int actionTypeValue;

	PCActionTypes(int actionTypeValue) {
		this.actionTypeValue = actionTypeValue;
	}

	/** The number stored as the audit entry's action type. */
	public int getActionTypeValue() {
		return actionTypeValue;
	}
}
