/*
 * Declares operations on EventHub actions, backup batches and restore events. Every method takes
 * the int cloud id first. Some take a whole EventHub object, while others work from a device UUID
 * string, a batch id or a RestoreEventsElement.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.paracloud.element.BackupFolderElement;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.Schedule;

import java.util.List;

public interface EventHubManagementService {

	public void saveAction(int cloudId, String cloudName, EventHub eventHub);

	public void changeStatus(int cloudId, String cloudName, EventHub eventHub);

	public List<String> getActionsByUserNameAndAction(int cloudId, String cloudName, EventHub eventHub);

	public void deleteAction(int cloudId, String cloudName, EventHub eventHub);

	/**
	 * Returns a boolean for an EventHub, while getActionsByUserNameAndAction above returns the
	 * matching strings for the same argument.
	 */
	public boolean checkActionIsPresent(int cloudId, String cloudName, EventHub eventHub);

	public void saveActionFromBackupFolder(int cloudId, String cloudName, BackupFolderElement backupFolderElement,
			String userName);

	public void saveActionFromBackupScheduler(int cloudId, String cloudName, Schedule schedule, String userName);

	public void deleteAllLogEvents(int cloudId, String cloudName, EventHub eventHub);
	
	public void deleteAllActionByDeviceUUID(int cloudId, EventHub eventHub);

	/**
	 * Takes two long timestamps, one for the policy modification and one for the device's policy
	 * update, and returns a list of strings.
	 */
	public List<String> getActionForDevice(int cloudId, String cloudName, EventHub eventHub, long timeStampOfPolicyModified,
			long devicePolicyUpdatedTime);

	public void updateBackupBatchForStopAndPauseBkp(int cloudId, String actionToDeviceUUID, String errorCode,String status);

	/**
	 * Needs both the BackupBatch object and an error code besides the device UUID and action name.
	 */
	public void deleteActionBasedOnBackupBatchStatus(int cloudId, String cloudName, String deviceUUID, String action,
			BackupBatch backupBatch, String errorCode);

	public RestoreEventsElement getRestoreEventByUUIDAndFolder(int cloudId, String deviceUUID,String destinationFolder);

	public void saveRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement, String userName);

	public void updateRestoreEventsStatus(int cloudId, String deviceUUID, String status);

	/**
	 * Returns a RestoreEventsElement, unlike saveRestoreEvents, which takes the same arguments and
	 * returns nothing.
	 */
	public RestoreEventsElement updateRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement,
			String userName);

	public void deleteRestoreEventsByUUID(int cloudId, String deviceUUID);

	/**
	 * Has the same name and signature as DeviceManagementService.getMailBackupBatch.
	 */
	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID);

	/**
	 * updateBackupBatchForStopRestore is overloaded: this four-argument form also takes a status
	 * string, which the three-argument form below omits.
	 */
	public void updateBackupBatchForStopRestore(int cloudId, String actionToDeviceUUID, String errorCode, String status);

	/**
	 * Returns the domain RestoreEvents, while getRestoreEventByUUIDAndFolder returns a
	 * RestoreEventsElement.
	 */
	public RestoreEvents getRestoreEventByUUID(int cloudId, String deviceUUID);

	public void removeRestoreProgress(int cloudId, String deviceUUID);

	public void updateBackupBatchForStopRestore(int cloudId, String actionToDeviceUUID,String errorCode);


	/**
	 * Deletes restore events by batch id.
	 */
	public void deleteRestoreEventsByBatchId(int cloudId, String batchId);
}
