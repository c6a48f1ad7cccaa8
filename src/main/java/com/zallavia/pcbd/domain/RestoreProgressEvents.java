/*
 * Links a device UUID to the id of its restore event; no accessors are declared.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * Progress record of a running restore on a device, tied to its restore event.
 */
public class RestoreProgressEvents {

	private String deviceUUID;
	private ObjectId restoreEventsId;
}
