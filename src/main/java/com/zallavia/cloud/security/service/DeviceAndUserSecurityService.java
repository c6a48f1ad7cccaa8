/*
 * Compares each kind of user limit set on a Cloud (all users, sync, backup, Office 365 backup
 * users) with a count from UserDao, each method pairing one allowed-count getter with its matching
 * count query. All four share check, so they answer with the same codes and the same log line. The
 * cloud must be non-null, since its getter is called before the count query.
 */
package com.zallavia.cloud.security.service;

import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.Cloud;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The user limits of a cloud's licence. Each check compares the number of users the cloud allows
 * with the active users stored: 0 while one more user fits, {@link #USER_LIMIT_REACHED} once the
 * stored count has reached the allowed count. Callers hand the code to checkLicense, which sets a
 * non-zero code as the response status.
 */
@Service
public class DeviceAndUserSecurityService {

	private static Logger logger = LoggerFactory.getLogger(DeviceAndUserSecurityService.class);

	/** Status for a user limit that has been reached. */
	public static final int USER_LIMIT_REACHED = 417;

	@Autowired
	private UserDao userDao;

	public int validateUserRestrictions(int cloudId, String cloudName, Cloud cloud) {
		return check("user", cloud.getNoOfUsersAllowed(), userDao.countOfPresentUsers(cloudId, cloudName, true));
	}

	public int validateSyncUserRestrictions(int cloudId, String cloudName, Cloud cloud) {
		return check("sync user", cloud.getNoOfSyncUsersAllowed(),
				userDao.countOfPresentSyncUsers(cloudId, cloudName, true));
	}

	public int validateBackupUserRestrictions(int cloudId, String cloudName, Cloud cloud) {
		return check("backup user", cloud.getNoOfBackupUsersAllowed(),
				userDao.countOfPresentBackupUsers(cloudId, cloudName, true));
	}

	public int validateO365BackupUserRestrictions(int cloudId, String cloudName, Cloud cloud) {
		return check("Office 365 backup user", cloud.getNoOfOdbBackupUsersAllowed(),
				userDao.countOfPresentODBBackupUsers(cloudId, cloudName, true));
	}

	/**
	 * Strictly less than: with 10 allowed, 9 present gives 0 and 10 or 11 give 417; an allowed
	 * count of 0 gives 417 whenever the count is zero or more.
	 */
	private int check(String kind, long allowed, long present) {
		if (present < allowed) {
			return 0;
		}
		// Logged at debug only; the caller gets no text, only the code.
		logger.debug(kind + " limit reached: " + present + " of " + allowed);
		return USER_LIMIT_REACHED;
	}
}
