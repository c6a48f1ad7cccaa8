/*
 * Holds a device UUID, a status and an error code as fields, with no accessors declared.
 */
package com.zallavia.pcbd.domain;

/**
 * A mail backup run of a device. A running batch has status STARTED; stopping or pausing it sets
 * status and errorCode.
 */
public class MailBackupBatch {

	private String deviceUUID;
	private String status;
	private String errorCode;
}
