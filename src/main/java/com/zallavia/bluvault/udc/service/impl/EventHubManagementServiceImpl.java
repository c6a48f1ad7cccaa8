/*
 * Keeps the queue of pending device actions (event hub entries) and restore requests, passing
 * storage to the DAO fields and adding the decision logic on top. Devices poll getActionForDevice,
 * which returns their stored action names and adds a backup-policy refresh action when the policy
 * changed after the device last applied it. Edits to backup folders and schedules bump the
 * modified time of each policy that uses them, which is what later makes that timestamp comparison
 * fire. A restore request is saved as a restore event plus a START_RESTORE action, and status
 * updates or batch deletions remove both, so the two records stay in step.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.EventHubManagementService;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.BackupFolderElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.BackupFoldersDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.EventHubDao;
import com.zallavia.pcbd.dao.InclusionFilterDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupFolders;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FileInfo;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.Schedule;
import com.zallavia.pcsd.dao.SyncPolicyDao;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class EventHubManagementServiceImpl implements EventHubManagementService {

	private static Logger logger = LoggerFactory.getLogger(EventHubManagementServiceImpl.class);
	/**
	 * Compared ignoring case in deleteActionBasedOnBackupBatchStatus, but with exact case against
	 * the incoming status in updateRestoreEventsStatus.
	 */
	private static final String STARTED = "STARTED";

	@Resource
	private EventHubDao eventHubDao;
	@Resource
	private DeviceDao deviceDao;
	@Resource
	SyncPolicyDao syncPolicyDao;
	@Resource
	BackupPolicyDao backupPolicyDao;
	@Resource
	private BackupFoldersDao backupFoldersDao;
	@Resource
	private InclusionFilterDao inclusionFilterDao;
	@Resource
	private AuditHistoryDao auditHistoryDao;

	public EventHubDao getEventHubDao() {
		return eventHubDao;
	}

	public void setEventHubDao(EventHubDao eventHubDao) {
		this.eventHubDao = eventHubDao;
	}

	@Override
	public void saveAction(int cloudId, String cloudName, EventHub eventHub) {
		eventHubDao.saveAction(cloudId, cloudName, eventHub);
	}

	@Override
	public void changeStatus(int cloudId, String cloudName, EventHub eventHub) {
		eventHubDao.changeStatus(cloudId, cloudName, eventHub);
	}

	@Override
	public List<String> getActionsByUserNameAndAction(int cloudId, String cloudName, EventHub eventHub) {
		List<EventHub> eventHubList = eventHubDao.getActionsByUserNameAndActionByDeviceUUID(cloudId, cloudName, eventHub);
		// Entries whose action is null are dropped, so the result can be shorter than the DAO
		// list; the order follows the DAO's.
		return eventHubList.stream().filter(line -> Objects.nonNull(line.getAction())).map(line -> line.getAction()).collect(Collectors.toList());
	}

	@Override
	public void deleteAction(int cloudId, String cloudName, EventHub eventHub) {
		eventHubDao.deleteAction(cloudId, cloudName, eventHub);
	}

	@Override
	public void deleteAllLogEvents(int cloudId, String cloudName, EventHub eventHub) {
		// The caller's EventHub is reused and its action is overwritten twice, so on return it
		// holds PULL_HISTORICAL_LOGS; a caller that reuses the object will see that action rather
		// than its own.
		eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION.PULL_AGENTLOGS.toString());
		eventHubDao.deleteAction(cloudId, cloudName, eventHub);
		// for historical logs
		eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION.PULL_HISTORICAL_LOGS.toString());
		eventHubDao.deleteAction(cloudId, cloudName, eventHub);
	}

	@Override
	public boolean checkActionIsPresent(int cloudId, String cloudName, EventHub eventHub) {
		return eventHubDao.checkActionIsPresent(cloudId, cloudName, eventHub);
	}

	@Override
	public void saveActionFromBackupFolder(int cloudId, String cloudName, BackupFolderElement backupFolderElement,
			String userName) {
		// check the backup folders existing one or not

		BackupFolders existingBackupFolders = backupFoldersDao.getBackupFolders(cloudId, cloudName,
				backupFolderElement.getFolderPath());
		
		// Every policy of the cloud whose folder list contains the looked-up folder is marked
		// modified, so devices get a refresh on their next poll. Matching uses List.contains,
		// which relies on BackupFolders.equals.
		List<BackupPolicy> backupPolicyList = backupPolicyDao.getAllBackupPolicies(cloudId);
		backupPolicyList.forEach(backupPolicy -> {
			if (backupPolicy.getBackupFolders().contains(existingBackupFolders)) {
				backupPolicyDao.updatePolicyModifiedTime(cloudId, backupPolicy.getId());
			}
		});
	}

	@Override
	public void saveActionFromBackupScheduler(int cloudId, String cloudName, Schedule schedule, String userName) {
		// Schedule names are compared with exact case. A policy holding two schedules with the
		// matching name is updated twice, once per match.
		List<BackupPolicy> backupPolicyList = backupPolicyDao.getAllBackupPolicies(cloudId);
		backupPolicyList.forEach(backupPolicy -> {
			backupPolicy.getSchedules().forEach(schedules -> {
				if (schedules.getScheduleName().equals(schedule.getScheduleName())) {
					backupPolicyDao.updatePolicyModifiedTime(cloudId, backupPolicy.getId());
				}
			});
		});
	}

	@Override
	public List<String> getActionForDevice(int cloudId, String cloudName, EventHub eventHub,
			long timeStampOfPolicyModified, long devicePolicyUpdatedTime ) {

		logger.debug("Inisde getActionForDevice ..............");
		List<EventHub> eventHubList = eventHubDao.getActionsByUserNameAndActionByDeviceUUID(cloudId, cloudName, eventHub);
		List<String> actions = eventHubList.stream().filter(action -> Objects.nonNull(action.getAction())).map(action -> action.getAction())
				.collect(Collectors.toList());

		actions.forEach(acc ->{
			logger.debug("....acccccc...." + acc);
		});
		// If a refresh is already queued, the list returns at once, so the timestamp check below
		// cannot save a second BACKUPPOLICY_REFRESH entry for the same device.
		if (actions.contains(PCHelperConstant.EVENTHUB_ACTION.BACKUPPOLICY_REFRESH.toString())) {
			logger.debug("Actions contains backupPolicy refresh so return");
			return actions;
		}
		
		return checkPolicyModifiedAndReturnActions(cloudId, cloudName, eventHub, actions, timeStampOfPolicyModified,
				devicePolicyUpdatedTime);
	}

	/**
	 * Adds a refresh only when the device's last policy update is strictly older than the policy
	 * change. For example, device 1000 and policy 1500 adds it, while 1500 and 1500 does not. The
	 * refresh is appended to the returned list and also saved through the caller's EventHub, whose
	 * action is overwritten, so the next poll takes the early return in getActionForDevice.
	 */
	private List<String> checkPolicyModifiedAndReturnActions(int cloudId, String cloudName, EventHub eventHub,
			List<String> actions, long timeStampOfPolicyModified, long devicePolicyUpdatedTime) {

		logger.debug(devicePolicyUpdatedTime +  "....device...usertime...." + timeStampOfPolicyModified);
		
		if (devicePolicyUpdatedTime < timeStampOfPolicyModified) {
			actions.add(PCHelperConstant.EVENTHUB_ACTION.BACKUPPOLICY_REFRESH.toString());
			eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION.BACKUPPOLICY_REFRESH.toString());
			eventHubDao.saveAction(cloudId, cloudName, eventHub);
		}

		return actions;
	}

	@Override
	public void deleteAllActionByDeviceUUID(int cloudId, EventHub eventHub) {
		eventHubDao.deleteAllActionByDeviceUUID(cloudId, eventHub);

	}

	@Override
	public void deleteActionBasedOnBackupBatchStatus(int cloudId, String cloudName, final String deviceUUID,
			final String action, BackupBatch backupBatch, final String errorCode) {
		// A STARTED, STARTED/COMPLETED or FAILED status in any case clears the device's
		// START_BACKUP action. Otherwise, error codes 1208 and 1209 go to deleteEvent, and any
		// other combination does nothing. action must be non-null, errorCode must be non-null when
		// the first test fails, and backupBatch is read only in the error-code branch.
		if (action.equalsIgnoreCase(STARTED) || action.equalsIgnoreCase("STARTED/COMPLETED")
				|| action.equalsIgnoreCase("FAILED")) {
			eventHubDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID,
					PCHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString());

		} else if (errorCode.equalsIgnoreCase("1208") || errorCode.equalsIgnoreCase("1209")) {
			deleteEvent(cloudId, deviceUUID, errorCode, backupBatch.getUserName());
		}
	}

	/**
	 * Maps 1208 to PAUSE_BACKUP and 1209 to STOP_BACKUP, deletes that action for the device and
	 * user, then also removes the device's START_BACKUP action. Its only caller passes just these
	 * two codes, so the action is always set before the delete.
	 */
	private void deleteEvent(int cloudId, String deviceUUID, String errorCode, String userName) {

		logger.debug("Deleteing based on error code...");
		EventHub eventHub = new EventHub();
		eventHub.setActionToDeviceUUID(deviceUUID);
		eventHub.setActionToUserName(userName);
		if (errorCode.equalsIgnoreCase("1208")) {

			eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION.PAUSE_BACKUP.toString());

		} else if (errorCode.equalsIgnoreCase("1209")) {

			eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION.STOP_BACKUP.toString());
		}
		eventHubDao.deleteAction(cloudId, "", eventHub);

		logger.debug("if admin stops or pause backup also delete started state event also");
		eventHubDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID,
				PCHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString());

	}

	void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionByUser, String actionOnUser,
			String actionUsingObject, long timeStamp, int actionType) {
		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionByUser);
		// The actionOnUser argument is stored in the action-on-object field of the audit record.
		audit.setActionOnObject(actionOnUser);
		audit.setTimestamp(timeStamp);
		audit.setActionUsingObject(actionUsingObject);
		audit.setActionType(actionType);
		auditHistoryDao.saveAudit(cloudId, cloudName, audit);
	}

	@Override
	public void updateBackupBatchForStopAndPauseBkp(int cloudId, String actionToDeviceUUID, String errorCode,
			String status) {
		eventHubDao.updateBackupBatchForStopAndPauseBkp(cloudId, actionToDeviceUUID, errorCode, status);
	}

	@Override
	public RestoreEventsElement getRestoreEventByUUIDAndFolder(int cloudId, String deviceUUID, String destinationFolder) {
		// Returns null when the device has no restore event. Otherwise properties with matching
		// names are copied by Spring's BeanUtils, and the file info is flattened into a
		// FileElement.
		RestoreEvents restoreEventByUUIDAndFolder = eventHubDao.getRestoreEventsByDestUUIDAndFolder(cloudId, deviceUUID,
				destinationFolder);

		RestoreEventsElement elements = null;

		if (restoreEventByUUIDAndFolder != null) {
			try {
				elements = new RestoreEventsElement();

				logger.debug(restoreEventByUUIDAndFolder.getFileInfo().getFilePath() + "...Inside loop...."
						+ restoreEventByUUIDAndFolder.getId());
				BeanUtils.copyProperties(restoreEventByUUIDAndFolder, elements);
				elements.setSuspendBackup(restoreEventByUUIDAndFolder.isSuspendBackup());
				FileElement fileElement = new FileElement();
				fileElement.setFileCompletePath(restoreEventByUUIDAndFolder.getFileInfo().getFilePath());
				fileElement.setFolder(restoreEventByUUIDAndFolder.getFileInfo().isFolder());
				fileElement.setBackupId(restoreEventByUUIDAndFolder.getFileInfo().getId());

				RestoreProgressEvents restoreProgressByEvents = eventHubDao.getRestoreProgressByEvents(cloudId,
						deviceUUID);
				// The reported status ignores the stored one: QUEUE by default, STARTED only when
				// a restore progress record exists for the device.
				elements.setStatus("QUEUE");
				if (restoreProgressByEvents != null) {
					elements.setStatus("STARTED");
				}

				elements.setFileElement(fileElement);
			} catch (Exception e) {
				logger.debug("Exception on service......");
			}
		}

		return elements;
	}

	@Override
	public RestoreEventsElement updateRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement,
			String userName) {
		// check entry is already present or not
		RestoreEventsElement eventsElement = getRestoreEventByUUIDAndFolder(cloudId,
				restoreEventsElement.getDestinationDeviceUUID(), "");

		if (eventsElement != null) {

			logger.debug(".....eventsElement..." + eventsElement.toString());

			return eventsElement;

		} else {
			saveRestoreEvents(cloudId, restoreEventsElement, userName);
		}
		return eventsElement;
	}

	@Override
	public void deleteRestoreEventsByUUID(int cloudId, String deviceUUID) {
		// The restore event and its START_RESTORE action are deleted together, so the device is no
		// longer told to start a restore that has no event behind it.
		logger.debug("...Inside delete restore events ..." + deviceUUID);
		eventHubDao.deleteRestoreEventsByDestUUID(cloudId, deviceUUID);
		eventHubDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID,
				PCHelperConstant.EVENTHUB_ACTION.START_RESTORE.toString());
	}

	@Override
	public void saveRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement, String userName) {
		// Copies the request into a new RestoreEvents with status QUEUE and stores it. It then
		// queues a START_RESTORE action for the destination device unless one is already present,
		// so repeated saves do not duplicate the action.
		RestoreEvents restoreEvents = new RestoreEvents();
		FileElement fileElement = restoreEventsElement.getFileElement();
		FileInfo fileInfo = new FileInfo();

		// getFileElement must be non-null; its backup id, folder flag and complete path become the
		// stored FileInfo.
		fileInfo.setId(fileElement.getBackupId());
		fileInfo.setFolder(fileElement.isFolder());
		fileInfo.setFilePath(fileElement.getFileCompletePath());

		restoreEvents.setDestinationDeviceUUID(restoreEventsElement.getDestinationDeviceUUID());
		restoreEvents.setActionOnDeviceUUID(restoreEventsElement.getActionOnDeviceUUID());
		restoreEvents.setDestinationPath(restoreEventsElement.getDestinationPath());
		restoreEvents.setActionBy(restoreEventsElement.getActionBy());
		restoreEvents.setFileInfo(fileInfo);
		restoreEvents.setInPlaceRestore(restoreEventsElement.isInPlaceRestore());
		logger.debug(".........restoreEventsElement........" + restoreEventsElement.isRestoreAllVersions());
		restoreEvents.setRestoreAllVersions(restoreEventsElement.isRestoreAllVersions());
		restoreEvents.setRestoreDataBefore(restoreEventsElement.getRestoreDataBefore());
		restoreEvents.setStatus("QUEUE");
		restoreEvents.setNoOfThreads(restoreEventsElement.getNoOfThreads());
		getRestoreEventByUUIDAndFolder(cloudId, restoreEventsElement.getDestinationDeviceUUID(), "");
		restoreEvents.setSuspendBackup(restoreEventsElement.getSuspendBackup());

		logger.debug(".........restoreEvents........" + restoreEvents.isRestoreAllVersions());
		eventHubDao.saveRestoreEvents(cloudId, restoreEvents);

		EventHub eventHub = new EventHub();
		eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION.START_RESTORE.toString());
		eventHub.setActionToDeviceUUID(restoreEvents.getDestinationDeviceUUID());
		eventHub.setActionToUserName(userName);
		boolean checkActionIsPresent = checkActionIsPresent(cloudId, "", eventHub);
		logger.debug("....checkActionIsPresent..." + checkActionIsPresent);
		if (!checkActionIsPresent) {
			// actionBy is set only when a new action is created; an action that is already present
			// keeps its original actionBy.
			eventHub.setActionBy(restoreEventsElement.getActionBy());
			eventHubDao.saveAction(cloudId, "", eventHub);
		}

	}

	@Override
	public void updateRestoreEventsStatus(int cloudId, String deviceUUID, String status) {
		logger.debug("..updating status for deviceUUID..." + deviceUUID + "...status as..." + status);

		// Nothing happens when the device has no restore event or the stored status is empty.
		RestoreEvents restoreEventByUUID = eventHubDao.getRestoreEventsByDestUUIDAndFolder(cloudId, deviceUUID, "");

		if (restoreEventByUUID != null && !StringUtils.isEmpty(restoreEventByUUID.getStatus())) {
			// The incoming value must be exactly STARTED, but it is compared with the stored
			// status ignoring case. For example, stored "started" and incoming STARTED counts as
			// unchanged, so the else branch only logs. On a real change the new status is saved
			// and the START_RESTORE action is removed.
			if (status.equals(STARTED) && !status.equalsIgnoreCase(restoreEventByUUID.getStatus())) {
				logger.debug("..old status.." + status);
				restoreEventByUUID.setStatus(status);
				eventHubDao.saveRestoreEvents(cloudId, restoreEventByUUID);
						eventHubDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID,
								PCHelperConstant.EVENTHUB_ACTION.START_RESTORE.toString());
			} else if (status.equals("COMPLETED") || status.equals("FAILED")) {
				logger.debug("ststus " + status + "...deleting action.......");
				eventHubDao.deleteRestoreEvents(cloudId, restoreEventByUUID);
				eventHubDao.removeRestoreProgressById(cloudId, restoreEventByUUID.getId());
				eventHubDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID,
						PCHelperConstant.EVENTHUB_ACTION.START_RESTORE.toString());

			} else {
				logger.debug("..restore events is empty for deviceUUID :" + deviceUUID);
			}
		}
	}

	@Override
	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID) {

		return eventHubDao.getMailBackupBatch(cloudId, deviceUUID);
	}

	@Override
	public void updateBackupBatchForStopRestore(int cloudId, String actionToDeviceUUID, String errorCode,
			String status) {
		eventHubDao.updateBackupBatchForStopRestore(cloudId, actionToDeviceUUID, errorCode, status);

	}

	@Override
	public RestoreEvents getRestoreEventByUUID(int cloudId, String deviceUUID) {

		return eventHubDao.getRestoreEventsByDestUUIDAndFolder(cloudId, deviceUUID);
	}

	@Override
	public void removeRestoreProgress(int cloudId, String deviceUUID) {
		eventHubDao.removeRestoreProgress(cloudId, deviceUUID);
	}

	@Override
	public void updateBackupBatchForStopRestore(int cloudId, String actionToDeviceUUID, String errorCode) {
		eventHubDao.updateBackupBatchForStopRestore(cloudId, actionToDeviceUUID, errorCode);

	}

	@Override
	public void deleteRestoreEventsByBatchId(int cloudId, String batchId) {
		// Resolves the batch to its restore event only to find the destination device, then clears
		// that device's restore events and START_RESTORE action. An unknown batch id returns null
		// and nothing is deleted.
		RestoreEvents restoreEvents = eventHubDao.getRestoreEventForBatchId(cloudId, batchId);
		if (restoreEvents != null) {
			String deviceUUID = restoreEvents.getDestinationDeviceUUID();
			eventHubDao.deleteRestoreEventsByDestUUID(cloudId, deviceUUID);
			eventHubDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID,
					PCHelperConstant.EVENTHUB_ACTION.START_RESTORE.toString());

		}

	}

}
