/*
 * Stores devices, their backup overviews and their folder mappings, each in its own per-cloud
 * collection keyed by deviceUUID. Overviews repeat the user and device flags, so blocking a device
 * or changing a user must be written both to the device and to its overviews through the paired
 * methods. User and device names are matched through equalsIgnoringCase, while UUIDs are matched
 * exactly. Registration works by upsert: addDeviceUUID creates a bare record and fails on a
 * duplicate, saveRegisteredDevice fills in the user and names, and saveDeviceBkpOverview creates
 * or updates the overview.
 */
package com.zallavia.pcbd.dao;

import com.mongodb.client.result.UpdateResult;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.OdbFolderMapping;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
public class DeviceDao extends BaseDao {

	/** Sets userActive (the user's active flag) on the backup overviews of the user's devices. */
	public void updateUserStatusInDeviceBkpOverview(int cloudId, User user) {
		Query query = Query.query(equalsIgnoringCase("userName", user.getUserName()));
		// updateMulti changes every overview whose userName matches ignoring case, not just the
		// first.
		mongoTemplate.updateMulti(query, Update.update("userActive", user.isActive()), DeviceBackupOverView.class,
				collection(cloudId, DeviceBackupOverView.class));
	}

	/** Sets userActive and backupEnabled (the user's flags) on the backup overviews of the user's devices. */
	public void updateUserInfoInDeviceBkpOverview(int cloudId, User user) {
		Query query = Query.query(equalsIgnoringCase("userName", user.getUserName()));
		// Both flags come from the given User, so it must carry current values.
		Update update = Update.update("userActive", user.isActive()).set("backupEnabled", user.isBackupEnabled());
		mongoTemplate.updateMulti(query, update, DeviceBackupOverView.class, collection(cloudId, DeviceBackupOverView.class));
	}

	/** The devices whose userName equals the name, ignoring case. */
	public List<Device> getDeviceByUserName(int cloudId, String userName) {
		Query query = Query.query(equalsIgnoringCase("userName", userName));
		return mongoTemplate.find(query, Device.class, collection(cloudId, Device.class));
	}

	/** Sets blocked on the stored device with the device's deviceUUID. */
	public void blockUnblockDevice(int cloudId, String cloudName, Device device, boolean toBlock) {
		// cloudName and the rest of device are not used; the device's overviews keep their own
		// blocked flag until updateDeviceStatusInOverview runs.
		mongoTemplate.updateFirst(Query.query(Criteria.where("deviceUUID").is(device.getDeviceUUID())),
				Update.update("blocked", toBlock), Device.class, collection(cloudId, Device.class));
	}

	/** Sets blocked on the device's backup overviews. */
	public void updateDeviceStatusInOverview(int cloudId, String deviceUUID, boolean blocked) {
		mongoTemplate.updateMulti(Query.query(Criteria.where("deviceUUID").is(deviceUUID)), Update.update("blocked", blocked),
				DeviceBackupOverView.class, collection(cloudId, DeviceBackupOverView.class));
	}

	/** All devices of the cloud. */
	public List<Device> getAllDevices(int cloudId) {
		return mongoTemplate.findAll(Device.class, collection(cloudId, Device.class));
	}

	/**
	 * The devices whose deviceName contains one of the names (trimmed, ignoring case), limited to
	 * the devices whose userName equals userName (ignoring case) when userName is not null.
	 */
	public List<Device> searchDevicesByNames(int cloudId, String userName, List<String> deviceNames) {
		List<Criteria> nameMatches = new ArrayList<>();
		for (String deviceName : deviceNames) {
			// Each name becomes an unanchored quoted regex, so " lap" matches "Laptop-01" after
			// trimming; example: names [" lap", "PC"] select devices whose name contains "lap" or
			// "pc" in any case.
			nameMatches.add(Criteria.where("deviceName").regex(Pattern.quote(deviceName.trim()), "i"));
		}
		// MongoDB rejects an empty $or, so an empty name list returns nothing without querying.
		if (nameMatches.isEmpty()) {
			return new ArrayList<>();
		}
		Criteria criteria = new Criteria().orOperator(nameMatches.toArray(new Criteria[0]));
		if (userName != null) {
			// andOperator requires both the owner match and at least one name match.
			criteria = new Criteria().andOperator(
					equalsIgnoringCase("userName", userName), criteria);
		}
		return mongoTemplate.find(Query.query(criteria), Device.class, collection(cloudId, Device.class));
	}

	/** The devices whose owners (user names) hold the name, ignoring case. */
	public List<Device> getDevicesByOwner(int cloudId, String userName) {
		// A regex on an array field matches when any element matches, so a device appears for each
		// of its owners, not only for its current userName.
		Query query = Query.query(equalsIgnoringCase("owners", userName));
		return mongoTemplate.find(query, Device.class, collection(cloudId, Device.class));
	}

	/** The devices whose userName is one of the names, ignoring case. */
	public List<Device> getDevicesByUserNames(int cloudId, List<String> userNames) {
		// This guard returns before an empty $or could be built.
		if (userNames.isEmpty()) {
			return new ArrayList<>();
		}
		return mongoTemplate.find(Query.query(userNamesCriteria(userNames)), Device.class,
				collection(cloudId, Device.class));
	}

	/**
	 * One page of devices sorted by blocked, deviceName and userName: all devices when userNames is
	 * null, else the devices of those users (ignoring case); skip and limit as in MongoDB.
	 */
	public List<Device> getDevicesPage(int cloudId, List<String> userNames, int skip, int limit) {
		// null and empty differ here: null lists every device and an empty list lists none.
		if (userNames != null && userNames.isEmpty()) {
			return new ArrayList<>();
		}
		Query query = userNames == null ? new Query() : Query.query(userNamesCriteria(userNames));
		// The three sort keys give a fixed order, with unblocked devices (false) before blocked
		// ones; example: skip 20 and limit 10 give the third page of ten.
		query.with(Sort.by("blocked", "deviceName", "userName")).skip(skip).limit(limit);
		return mongoTemplate.find(query, Device.class, collection(cloudId, Device.class));
	}

	/** The number of devices: all when userNames is null, else those of the users (ignoring case). */
	public long countDevices(int cloudId, List<String> userNames) {
		// This applies the same null and empty rule as getDevicesPage, so counts agree with the
		// pages.
		if (userNames != null && userNames.isEmpty()) {
			return 0;
		}
		Query query = userNames == null ? new Query() : Query.query(userNamesCriteria(userNames));
		return mongoTemplate.count(query, Device.class, collection(cloudId, Device.class));
	}

	/**
	 * Builds an $or of whole-name, case-insensitive matches, one per name; callers must pass a
	 * non-empty list.
	 */
	private Criteria userNamesCriteria(List<String> userNames) {
		List<Criteria> matches = new ArrayList<>();
		for (String userName : userNames) {
			matches.add(equalsIgnoringCase("userName", userName));
		}
		return new Criteria().orOperator(matches.toArray(new Criteria[0]));
	}

	/** The device with that deviceUUID; or null. */
	public Device getDeviceByUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(Query.query(Criteria.where("deviceUUID").is(deviceUUID)), Device.class,
				collection(cloudId, Device.class));
	}

	/** The device with that object id; or null. */
	public Device getDeviceById(int cloudId, ObjectId id) {
		return mongoTemplate.findById(id, Device.class, collection(cloudId, Device.class));
	}

	/** The devices whose deviceName and userName equal the names, ignoring case. */
	public List<Device> getDevicesByNameAndUserName(int cloudId, String deviceName, String userName) {
		Query query = Query.query(new Criteria().andOperator(equalsIgnoringCase("deviceName", deviceName),
				equalsIgnoringCase("userName", userName)));
		return mongoTemplate.find(query, Device.class, collection(cloudId, Device.class));
	}

	/** Sets deviceName on the device with that deviceUUID. */
	public void updateDeviceName(int cloudId, String deviceUUID, String deviceName) {
		// Only deviceName changes and displayName is left as it was; an unknown UUID changes
		// nothing.
		mongoTemplate.updateFirst(Query.query(Criteria.where("deviceUUID").is(deviceUUID)),
				Update.update("deviceName", deviceName), Device.class, collection(cloudId, Device.class));
	}

	/** Applies the update to the device with that deviceUUID; false when there is no such device. */
	public boolean updateDeviceByUUID(int cloudId, String deviceUUID, Update update) {
		// The matched count includes a device even when the update changed none of its values.
		return mongoTemplate.updateFirst(Query.query(Criteria.where("deviceUUID").is(deviceUUID)), update,
				Device.class, collection(cloudId, Device.class)).getMatchedCount() > 0;
	}

	/** Removes the device with that deviceUUID and its backup overviews; false when there was no such device. */
	public boolean deleteDeviceAndOverviewsByUUID(int cloudId, String deviceUUID) {
		Query query = Query.query(Criteria.where("deviceUUID").is(deviceUUID));
		// Overviews are removed even when no device matches, and the result reflects only the
		// device removal; the two deletes are separate operations.
		mongoTemplate.remove(query, DeviceBackupOverView.class, collection(cloudId, DeviceBackupOverView.class));
		return mongoTemplate.remove(query, Device.class, collection(cloudId, Device.class)).getDeletedCount() > 0;
	}

	/** The devices whose deviceName equals one of the names (exactly); all devices when there are no names. */
	public List<Device> getDevicesByNames(int cloudId, List<String> deviceNames) {
		// Unlike most lookups here, this match is exact and case-sensitive, and an empty list
		// selects every device rather than none.
		Query query = deviceNames.isEmpty() ? new Query() : Query.query(Criteria.where("deviceName").in(deviceNames));
		return mongoTemplate.find(query, Device.class, collection(cloudId, Device.class));
	}

	/** The backup overview of the device with that deviceUUID; or null. */
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
		// If several overviews share the UUID, findOne returns whichever is found first.
		return mongoTemplate.findOne(Query.query(Criteria.where("deviceUUID").is(deviceUUID)), DeviceBackupOverView.class,
				collection(cloudId, DeviceBackupOverView.class));
	}

	/** Sets lastHeardTime to now on the backup overview with that id. */
	public void updateLastHeardTime(int cloudId, ObjectId overviewId) {
		// The time is this server's clock in epoch milliseconds.
		mongoTemplate.updateFirst(Query.query(Criteria.where("_id").is(overviewId)),
				Update.update("lastHeardTime", System.currentTimeMillis()), DeviceBackupOverView.class,
				collection(cloudId, DeviceBackupOverView.class));
	}

	/**
	 * Adds a device that holds only the UUID; a DuplicateKeyException when a device has that UUID
	 * already.
	 */
	public void addDeviceUUID(int cloudId, String deviceUUID) {
		// setOnInsert writes only when a document is created and leaves a matched device
		// untouched; getUpsertedId is then null, which is how a duplicate is detected.
		UpdateResult result = mongoTemplate.upsert(Query.query(Criteria.where("deviceUUID").is(deviceUUID)),
				new Update().setOnInsert("blocked", false), Device.class, collection(cloudId, Device.class));
		if (result.getUpsertedId() == null) {
			throw new DuplicateKeyException("Device UUID " + deviceUUID + " exists.");
		}
	}

	/**
	 * Registers the device of that UUID to the user: sets its names, user (also added to owners) and,
	 * when given, OS type and client version; adds the device when there is none. Returns the
	 * stored device.
	 */
	public Device saveRegisteredDevice(int cloudId, String deviceUUID, String deviceName, String displayName,
			String userName, String osType, String clientVersion) {
		// The set fields overwrite stored values on every call, while blocked and decoupled become
		// false only on creation, so re-registering keeps a block in place. addToSet keeps earlier
		// owners: a device of "ann" re-registered to "bob" gets userName "bob" and owners [ann,
		// bob].
		Update update = new Update().set("deviceName", deviceName).set("displayName", displayName)
				.set("userName", userName).addToSet("owners", userName).setOnInsert("blocked", false)
				.setOnInsert("decoupled", false);
		// A null OS type or client version keeps the stored value rather than clearing it.
		if (osType != null) {
			update.set("osType", osType);
		}
		if (clientVersion != null) {
			update.set("clientVersion", clientVersion);
		}
		// upsert(true) creates the device when the UUID is unknown, and returnNew(true) makes the
		// returned device carry the values just written.
		return mongoTemplate.findAndModify(Query.query(Criteria.where("deviceUUID").is(deviceUUID)), update,
				FindAndModifyOptions.options().upsert(true).returnNew(true), Device.class,
				collection(cloudId, Device.class));
	}

	/** The devices whose deviceName equals the name, ignoring case. */
	public List<Device> getDevicesByDeviceName(int cloudId, String deviceName) {
		// A whole-name match, unlike the substring match in searchDevicesByNames.
		Query query = Query.query(equalsIgnoringCase("deviceName", deviceName));
		return mongoTemplate.find(query, Device.class, collection(cloudId, Device.class));
	}

	/**
	 * Sets the user name, status and policy time (when the device last took its policy) on the
	 * device's backup overview; adds the overview when the device has none.
	 */
	public void saveDeviceBkpOverview(int cloudId, String deviceUUID, String userName, boolean blocked,
			boolean userActive, boolean backupEnabled, long policyUpdatedTime) {
		// Every call overwrites all five fields, so the caller must pass the current user and
		// device state.
		Update update = new Update().set("userName", userName).set("blocked", blocked).set("userActive", userActive)
				.set("backupEnabled", backupEnabled).set("policyUpdatedTime", policyUpdatedTime);
		// Only the first overview with that UUID is updated; a new one takes deviceUUID from the
		// query.
		mongoTemplate.upsert(Query.query(Criteria.where("deviceUUID").is(deviceUUID)), update,
				DeviceBackupOverView.class, collection(cloudId, DeviceBackupOverView.class));
	}

	/** The number of backup overviews of the device. */
	public long countDeviceBkpOverviews(int cloudId, String deviceUUID) {
		// An exact UUID match; a count of 0 means saveDeviceBkpOverview would create a new
		// overview.
		return mongoTemplate.count(Query.query(Criteria.where("deviceUUID").is(deviceUUID)),
				DeviceBackupOverView.class, collection(cloudId, DeviceBackupOverView.class));
	}

	/** Maps the OneDrive folder name to the device UUID and its user; one mapping per device. */
	public void saveOdbFolderMapping(int cloudId, String folderName, String deviceUUID, String userName) {
		// Keyed by deviceUUID, so a later call for the same device replaces its folder name and
		// user rather than adding a mapping.
		mongoTemplate.upsert(Query.query(Criteria.where("deviceUUID").is(deviceUUID)),
				Update.update("folderName", folderName).set("userName", userName), OdbFolderMapping.class,
				collection(cloudId, OdbFolderMapping.class));
	}
}
