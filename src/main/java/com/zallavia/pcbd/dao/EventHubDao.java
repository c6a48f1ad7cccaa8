/*
 * Reads and writes per-cloud device actions, restore events, restore progress records and backup
 * batch status through the inherited mongoTemplate. Each call picks its collection with
 * collection(cloudId, type). Device actions are always matched by device UUID plus action name
 * through deviceAction, so updates, lookups and deletes of an action all touch the same set of
 * documents. Batch updates match only batches whose status is RUNNING, so once a stop or pause
 * moves them to another status, later calls leave them alone.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreProgressEvents;

import java.util.Arrays;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Pending actions of the devices (EventHub), restore events and their progress, and the error
 * code/status of running backup and mail backup batches. A running batch has status STARTED.
 */
@Repository
public class EventHubDao extends BaseDao {

	/**
	 * Every batch update below filters on this value, so batches in any other status are left
	 * untouched.
	 */
	private static final String RUNNING = "STARTED";

	/**
	 * Used with an $in match: an event whose status is QUEUE or STARTED counts as pending, and any
	 * other status does not.
	 */
	private static final List<String> PENDING_RESTORE = Arrays.asList("QUEUE", "STARTED");

	/**
	 * More than one document can match the same device and action name, which is why callers use
	 * updateMulti and remove rather than single-document calls.
	 */
	private static Query deviceAction(String deviceUUID, String action) {
		return Query.query(Criteria.where("actionToDeviceUUID").is(deviceUUID).and("action").is(action));
	}

	/**
	 * Restore batches are BackupBatch documents with restore true; adding the RUNNING status
	 * limits the match to live restores of that device.
	 */
	private static Query runningRestoreBatch(String deviceUUID) {
		return Query.query(Criteria.where("deviceUUID").is(deviceUUID).and("restore").is(true).and("status").is(RUNNING));
	}

	/** Adds the action. */
	public void saveAction(int cloudId, String cloudName, EventHub eventHub) {
		// EventHub has no id property, so each insert adds a new document. Saving the same action
		// twice leaves two entries, and deviceAction later matches both of them together.
		mongoTemplate.insert(eventHub, collection(cloudId, EventHub.class));
	}

	/** Sets actionStatus on the device's actions named eventHub.action. */
	public void changeStatus(int cloudId, String cloudName, EventHub eventHub) {
		// Only actionStatus is written, and device UUID plus action name serve as the match.
		// updateMulti does not upsert, so an action that was never saved is not created here.
		mongoTemplate.updateMulti(deviceAction(eventHub.getActionToDeviceUUID(), eventHub.getAction()),
				Update.update("actionStatus", eventHub.getActionStatus()), EventHub.class,
				collection(cloudId, EventHub.class));
	}

	/** The actions stored for eventHub's device (actionToDeviceUUID) and user (actionToUserName). */
	public List<EventHub> getActionsByUserNameAndActionByDeviceUUID(int cloudId, String cloudName, EventHub eventHub) {
		// Both fields must match exactly. A null actionToUserName matches only documents where
		// that field is null or absent.
		Query query = Query.query(Criteria.where("actionToDeviceUUID").is(eventHub.getActionToDeviceUUID())
				.and("actionToUserName").is(eventHub.getActionToUserName()));
		return mongoTemplate.find(query, EventHub.class, collection(cloudId, EventHub.class));
	}

	/** Deletes the device's actions named eventHub.action. */
	public void deleteAction(int cloudId, String cloudName, EventHub eventHub) {
		// Removes every matching entry, so duplicates left by saveAction are removed together.
		mongoTemplate.remove(deviceAction(eventHub.getActionToDeviceUUID(), eventHub.getAction()), EventHub.class,
				collection(cloudId, EventHub.class));
	}

	/** Whether the device has an action named eventHub.action. */
	public boolean checkActionIsPresent(int cloudId, String cloudName, EventHub eventHub) {
		// True when at least one matching action exists; duplicates do not change the result.
		return mongoTemplate.exists(deviceAction(eventHub.getActionToDeviceUUID(), eventHub.getAction()),
				EventHub.class, collection(cloudId, EventHub.class));
	}

	/** Deletes every action of eventHub's device. */
	public void deleteAllActionByDeviceUUID(int cloudId, EventHub eventHub) {
		// Matches on the device UUID alone, so actions of every name and every user are removed.
		mongoTemplate.remove(Query.query(Criteria.where("actionToDeviceUUID").is(eventHub.getActionToDeviceUUID())),
				EventHub.class, collection(cloudId, EventHub.class));
	}

	/** Deletes the device's actions with that name. */
	public void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action) {
		// Same match as deleteAction, but takes the UUID and action name directly instead of from
		// an EventHub.
		mongoTemplate.remove(deviceAction(deviceUUID, action), EventHub.class, collection(cloudId, EventHub.class));
	}

	/** Sets errorCode and status on the device's running backup batches and mail backup batches. */
	public void updateBackupBatchForStopAndPauseBkp(int cloudId, String deviceUUID, String errorCode, String status) {
		// One Update serves both collections, so backup and mail batches end up with the same
		// errorCode and status.
		Update update = Update.update("errorCode", errorCode).set("status", status);
		// ne(true) also matches batches whose restore field is false or absent, so only restore
		// batches are excluded.
		Query backupQuery = Query.query(Criteria.where("deviceUUID").is(deviceUUID).and("restore").ne(true)
				.and("status").is(RUNNING));
		mongoTemplate.updateMulti(backupQuery, update, BackupBatch.class, collection(cloudId, BackupBatch.class));
		// Mail batches have no restore condition, so every running mail batch of the device is
		// updated.
		Query mailQuery = Query.query(Criteria.where("deviceUUID").is(deviceUUID).and("status").is(RUNNING));
		// The two updates are separate writes. If this one fails, the backup batches keep their
		// new status while the mail batches stay RUNNING.
		mongoTemplate.updateMulti(mailQuery, update, MailBackupBatch.class, collection(cloudId, MailBackupBatch.class));
	}

	/** Sets errorCode and status on the device's running restore batches (BackupBatch with restore true). */
	public void updateBackupBatchForStopRestore(int cloudId, String deviceUUID, String errorCode, String status) {
		// Once status moves away from STARTED, later calls no longer match these batches; this
		// does not happen if the status passed is STARTED itself.
		mongoTemplate.updateMulti(runningRestoreBatch(deviceUUID), Update.update("errorCode", errorCode).set("status", status),
				BackupBatch.class, collection(cloudId, BackupBatch.class));
	}

	/** Sets errorCode on the device's running restore batches (BackupBatch with restore true). */
	public void updateBackupBatchForStopRestore(int cloudId, String deviceUUID, String errorCode) {
		// Leaves status at STARTED, so the batches still count as running and still match later
		// calls here and in the four-argument overload.
		mongoTemplate.updateMulti(runningRestoreBatch(deviceUUID), Update.update("errorCode", errorCode),
				BackupBatch.class, collection(cloudId, BackupBatch.class));
	}

	/** The device's latest mail backup batch, or null. */
	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID) {
		// Sorting on _id descending puts the most recently created batch first, because an
		// ObjectId begins with its creation time. findOne returns only that first document.
		Query query = Query.query(Criteria.where("deviceUUID").is(deviceUUID)).with(Sort.by(Sort.Direction.DESC, "_id"));
		return mongoTemplate.findOne(query, MailBackupBatch.class, collection(cloudId, MailBackupBatch.class));
	}

	/**
	 * The pending restore event (status QUEUE or STARTED) of that destination device, with that
	 * destinationPath unless the folder is empty; or null.
	 */
	public RestoreEvents getRestoreEventsByDestUUIDAndFolder(int cloudId, String deviceUUID, String destinationFolder) {
		// The query starts from the device and the pending statuses; the path condition is added
		// only when a folder is given.
		Criteria criteria = Criteria.where("destinationDeviceUUID").is(deviceUUID).and("status").in(PENDING_RESTORE);
		// hasLength is false for both null and "", so either one leaves out the path condition and
		// matches any pending event of the device.
		if (StringUtils.hasLength(destinationFolder)) {
			criteria.and("destinationPath").is(destinationFolder);
		}
		// No sort is set, so when several events are pending, findOne returns whichever one the
		// server yields first.
		return mongoTemplate.findOne(Query.query(criteria), RestoreEvents.class, collection(cloudId, RestoreEvents.class));
	}

	/** The pending restore event (status QUEUE or STARTED) of that destination device, or null. */
	public RestoreEvents getRestoreEventsByDestUUIDAndFolder(int cloudId, String deviceUUID) {
		// Passing null makes the three-argument overload skip the destinationPath condition.
		return getRestoreEventsByDestUUIDAndFolder(cloudId, deviceUUID, null);
	}

	/** The restore progress record of that device, or null. */
	public RestoreProgressEvents getRestoreProgressByEvents(int cloudId, String deviceUUID) {
		// Returns only one record even when the device has several; removeRestoreProgress deletes
		// all of them.
		return mongoTemplate.findOne(Query.query(Criteria.where("deviceUUID").is(deviceUUID)),
				RestoreProgressEvents.class, collection(cloudId, RestoreProgressEvents.class));
	}

	/** Inserts the restore event, or replaces it when it has an id. */
	public void saveRestoreEvents(int cloudId, RestoreEvents restoreEvents) {
		mongoTemplate.save(restoreEvents, collection(cloudId, RestoreEvents.class));
	}

	/** Deletes that restore event (by id). */
	public void deleteRestoreEvents(int cloudId, RestoreEvents restoreEvents) {
		// Only the id is read from restoreEvents; its other fields play no part in the match.
		mongoTemplate.remove(Query.query(Criteria.where("_id").is(restoreEvents.getId())), RestoreEvents.class,
				collection(cloudId, RestoreEvents.class));
	}

	/** Deletes every restore event of that destination device. */
	public void deleteRestoreEventsByDestUUID(int cloudId, String deviceUUID) {
		// Only destinationDeviceUUID is matched, so events in every status are removed, pending or
		// not.
		mongoTemplate.remove(Query.query(Criteria.where("destinationDeviceUUID").is(deviceUUID)), RestoreEvents.class,
				collection(cloudId, RestoreEvents.class));
	}

	/** Deletes the progress records of that restore event (restoreEventsId). */
	public void removeRestoreProgressById(int cloudId, ObjectId restoreEventsId) {
		// Matches the restoreEventsId field of the progress records, not their own _id.
		mongoTemplate.remove(Query.query(Criteria.where("restoreEventsId").is(restoreEventsId)),
				RestoreProgressEvents.class, collection(cloudId, RestoreProgressEvents.class));
	}

	/** Deletes the restore progress records of that device. */
	public void removeRestoreProgress(int cloudId, String deviceUUID) {
		// Keyed by device rather than by restore event, so it clears a device's records whichever
		// restore they belong to.
		mongoTemplate.remove(Query.query(Criteria.where("deviceUUID").is(deviceUUID)), RestoreProgressEvents.class,
				collection(cloudId, RestoreProgressEvents.class));
	}

	/** The restore event with that batchId, or null (also for a null batchId). */
	public RestoreEvents getRestoreEventForBatchId(int cloudId, String batchId) {
		// Without this guard, a null batchId would match events whose batchId is null or missing.
		if (batchId == null) {
			return null;
		}
		return mongoTemplate.findOne(Query.query(Criteria.where("batchId").is(batchId)), RestoreEvents.class,
				collection(cloudId, RestoreEvents.class));
	}
}
