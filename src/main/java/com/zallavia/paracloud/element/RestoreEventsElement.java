/*
 * Describes one restore request: which device's backup is read, which device and path receive it,
 * how versions are chosen, and how the work runs. Strings start null, flags false and numbers 0,
 * so every value a request needs must be set explicitly.
 */
package com.zallavia.paracloud.element;

/**
 * A restore request as clients send and receive it. Property names match
 * {@link com.zallavia.pcbd.domain.RestoreEvents}, from which it is copied with {@code BeanUtils}.
 */
public class RestoreEventsElement {

	/** The device the files are restored to. */
	private String destinationDeviceUUID;

	/** The device whose backup is restored. */
	private String actionOnDeviceUUID;

	private String actionOnDeviceType;

	/** Id of the device whose backup is restored. */
	private String deviceId;

	private String destinationPath;

	private String actionBy;

	private boolean inPlaceRestore;

	private boolean restoreAllVersions;

	/** Restore the versions backed up before this time (milliseconds). */
	private long restoreDataBefore;

	/**
	 * A primitive int that reads 0 until set. Nothing here bounds it or rejects 0 or negative
	 * counts.
	 */
	private int noOfThreads;

	private boolean suspendBackup;

	/** QUEUE or STARTED. */
	private String status;

	/**
	 * The single file or folder to restore, null until set. A request names one item, not a list.
	 */
	private FileElement fileElement;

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

	public void setActionOnDeviceType(String actionOnDeviceType) {
		this.actionOnDeviceType = actionOnDeviceType;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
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

	/**
	 * Stored as a primitive long starting at 0, so an unset cutoff and a cutoff of 0 read the
	 * same.
	 */
	public void setRestoreDataBefore(long restoreDataBefore) {
		this.restoreDataBefore = restoreDataBefore;
	}

	public int getNoOfThreads() {
		return noOfThreads;
	}

	public void setNoOfThreads(int noOfThreads) {
		this.noOfThreads = noOfThreads;
	}

	/**
	 * Uses the get prefix for a boolean, which JavaBeans and Jackson both accept, so the property
	 * is still named suspendBackup.
	 */
	public boolean getSuspendBackup() {
		return suspendBackup;
	}

	public void setSuspendBackup(boolean suspendBackup) {
		this.suspendBackup = suspendBackup;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public FileElement getFileElement() {
		return fileElement;
	}

	public void setFileElement(FileElement fileElement) {
		this.fileElement = fileElement;
	}
}
