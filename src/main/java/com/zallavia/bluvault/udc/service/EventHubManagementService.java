package com.zallavia.bluvault.udc.service;

import com.zallavia.paracloud.element.BackupFolderElement;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.Schedule;

import java.util.List;

/**
 * Stores and clears actions and restore events, and updates backup batch status per cloud.
 */
public interface EventHubManagementService {

	public void saveAction(int cloudId, String userName, EventHub eventHub);

	public void changeStatus(int cloudId, String id, EventHub eventHub);

	public List<String> getActionsByUserNameAndAction(int cloudId, String userUUID, EventHub eventHub);

	public void deleteAction(int cloudId, String userId, EventHub eventHub);

	public boolean checkActionIsPresent(int cloudId, String id, EventHub eventHub);

	public void saveActionFromBackupFolder(int cloudId, String userName, BackupFolderElement existingBackupFolder,
			String deviceUUID);

	public void saveActionFromBackupScheduler(int cloudId, String userName, Schedule bkpJob, String deviceUUID);

	public void deleteAllLogEvents(int cloudId, String username, EventHub eventHub);
	
	public void deleteAllActionByDeviceUUID(int cloudId, EventHub eventHub);

	/**
	 * Actions for a device within a time window. thirtyMinuteBefore is the lower bound and
	 * currentTime the upper, both in long form.
	 */
	public List<String> getActionForDevice(int cloudId, String deviceUUID, EventHub eventHub, long thirtyMinuteBefore,
			long currentTime);

	/**
	 * Batch states are passed as strings, along with the status to apply.
	 */
	public void updateBackupBatchForStopAndPauseBkp(int cloudId, String batchFailed, String batchNull,String status);

	/**
	 * Removes an action depending on the status of the given backup batch.
	 */
	public void deleteActionBasedOnBackupBatchStatus(int cloudId, String userName, String deviceUUID, String folderUUID,
			BackupBatch backupBatch, String status);

	public RestoreEventsElement getRestoreEventByUUIDAndFolder(int cloudId, String uuid,String folderName);

	public void saveRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement, String adminUserId);

	public void updateRestoreEventsStatus(int cloudId, String uuid, String status);

	public RestoreEventsElement updateRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement,
			String adminUserName);

	public void deleteRestoreEventsByUUID(int cloudId, String uuid);

	/**
	 * DeviceManagementService declares the same signature.
	 */
	public MailBackupBatch getMailBackupBatch(int cloudId, String backupbatch1);

	/**
	 * Overload with four arguments. The version at line 420 takes a single batch id and no
	 * separate failed or null batch.
	 */
	public void updateBackupBatchForStopRestore(int cloudId, String batchFailed, String batchNull, String status);

	public RestoreEvents getRestoreEventByUUID(int tenantId, String deviceObjectId);

	public void removeRestoreProgress(int tenantId, String deviceObjectId);

	public void updateBackupBatchForStopRestore(int tenantId, String batch,String restoreStatus);


	/**
	 * Deletes restore events by batch id. deleteRestoreEventsByUUID uses the UUID instead.
	 */
	public void deleteRestoreEventsByBatchId(int tenantId, String batch);
}
