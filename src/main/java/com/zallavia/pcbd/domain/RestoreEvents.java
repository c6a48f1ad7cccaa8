/*
 * Holds one queued restore: who asked for it, which device it acts on and which device receives
 * the data, what is restored and where it goes. It also holds how the restore runs: in place or
 * not, all versions or not, a cut-off value, a thread count and whether backup is suspended. Every
 * accessor passes its field straight through. Getter and setter names must stay matched to
 * RestoreEventsElement's, because the copy between the two types goes by property name.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A restore queued for a destination device. Its properties are copied to RestoreEventsElement
 * by name, so each has a getter and a setter. status is QUEUE, then STARTED.
 */
public class RestoreEvents {

	/**
	 * The record's own id; it is null on a new instance until something sets it.
	 */
	private ObjectId id;
	private String batchId;
	/**
	 * destinationDeviceUUID receives the restored data and actionOnDeviceUUID is a separate field,
	 * so the two may name different devices.
	 */
	private String destinationDeviceUUID;
	private String actionOnDeviceUUID;
	/**
	 * Target folder of the restore. The bean itself does not relate it to inPlaceRestore; callers
	 * read the two together.
	 */
	private String destinationPath;
	private String actionBy;
	private FileInfo fileInfo;
	private boolean inPlaceRestore;
	private boolean restoreAllVersions;
	/**
	 * A long cut-off value. Like every primitive field here, it is zero on a new instance until
	 * set.
	 */
	private long restoreDataBefore;
	private String status;
	/**
	 * Thread count for the restore. It is zero unless set, and the setter takes any int without a
	 * range check.
	 */
	private int noOfThreads;
	private boolean suspendBackup;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDestinationDeviceUUID() {
		return destinationDeviceUUID;
	}

	public void setDestinationDeviceUUID(String destinationDeviceUUID) {
		this.destinationDeviceUUID = destinationDeviceUUID;
	}

	public String getActionOnDeviceUUID() {
		return actionOnDeviceUUID;
	}

	public void setActionOnDeviceUUID(String actionOnDeviceUUID) {
		this.actionOnDeviceUUID = actionOnDeviceUUID;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}

	public boolean isInPlaceRestore() {
		return inPlaceRestore;
	}

	public void setInPlaceRestore(boolean inPlaceRestore) {
		this.inPlaceRestore = inPlaceRestore;
	}

	public boolean isRestoreAllVersions() {
		return restoreAllVersions;
	}

	public void setRestoreAllVersions(boolean restoreAllVersions) {
		this.restoreAllVersions = restoreAllVersions;
	}

	public long getRestoreDataBefore() {
		return restoreDataBefore;
	}

	public void setRestoreDataBefore(long restoreDataBefore) {
		this.restoreDataBefore = restoreDataBefore;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getNoOfThreads() {
		return noOfThreads;
	}

	public void setNoOfThreads(int noOfThreads) {
		this.noOfThreads = noOfThreads;
	}

	public boolean isSuspendBackup() {
		return suspendBackup;
	}

	public void setSuspendBackup(boolean suspendBackup) {
		this.suspendBackup = suspendBackup;
	}
}
