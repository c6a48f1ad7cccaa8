package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.User;

import java.util.List;
import java.util.regex.Pattern;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
public class DeviceDao extends BaseDao {

	/** Sets userActive (the user's active flag) on the backup overviews of the user's devices. */
	public void updateUserStatusInDeviceBkpOverview(int cloudId, User user) {
		Query query = Query.query(Criteria.where("userName").regex("^" + Pattern.quote(user.getUserName()) + "$", "i"));
		mongoTemplate.updateMulti(query, Update.update("userActive", user.isActive()), DeviceBackupOverView.class,
				collection(cloudId, DeviceBackupOverView.class));
	}

	/** Sets userActive and backupEnabled (the user's flags) on the backup overviews of the user's devices. */
	public void updateUserInfoInDeviceBkpOverview(int cloudId, User user) {
		Query query = Query.query(Criteria.where("userName").regex("^" + Pattern.quote(user.getUserName()) + "$", "i"));
		Update update = Update.update("userActive", user.isActive()).set("backupEnabled", user.isBackupEnabled());
		mongoTemplate.updateMulti(query, update, DeviceBackupOverView.class, collection(cloudId, DeviceBackupOverView.class));
	}

	/** The devices whose userName equals the name, ignoring case. */
	public List<Device> getDeviceByUserName(int cloudId, String userName) {
		Query query = Query.query(Criteria.where("userName").regex("^" + Pattern.quote(userName) + "$", "i"));
		return mongoTemplate.find(query, Device.class, collection(cloudId, Device.class));
	}

	/** Sets blocked on the stored device with the device's deviceUUID. */
	public void blockUnblockDevice(int cloudId, String cloudName, Device device, boolean toBlock) {
		mongoTemplate.updateFirst(Query.query(Criteria.where("deviceUUID").is(device.getDeviceUUID())),
				Update.update("blocked", toBlock), Device.class, collection(cloudId, Device.class));
	}

	/** Sets blocked on the device's backup overviews. */
	public void updateDeviceStatusInOverview(int cloudId, String deviceUUID, boolean blocked) {
		mongoTemplate.updateMulti(Query.query(Criteria.where("deviceUUID").is(deviceUUID)), Update.update("blocked", blocked),
				DeviceBackupOverView.class, collection(cloudId, DeviceBackupOverView.class));
	}
}
