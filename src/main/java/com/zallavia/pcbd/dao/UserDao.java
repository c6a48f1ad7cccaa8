package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.User;

import java.util.List;
import java.util.regex.Pattern;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class UserDao extends BaseDao {

	/** The user whose userName or aadLoginId equals the name, ignoring case; or null. */
	public User getUserByUserNameOrAADLoginId(int cloudId, String userName) {
		String regex = "^" + Pattern.quote(userName) + "$";
		Query query = Query.query(new Criteria().orOperator(Criteria.where("userName").regex(regex, "i"),
				Criteria.where("aadLoginId").regex(regex, "i")));
		return mongoTemplate.findOne(query, User.class, collection(cloudId, User.class));
	}

	/** The user whose userName equals the name, ignoring case; or null. */
	public User getUserByName(int cloudId, String userName) {
		Query query = Query.query(Criteria.where("userName").regex("^" + Pattern.quote(userName) + "$", "i"));
		return mongoTemplate.findOne(query, User.class, collection(cloudId, User.class));
	}

	/** All users of the cloud. */
	public List<User> getAllUsers(int cloudId) {
		return mongoTemplate.findAll(User.class, collection(cloudId, User.class));
	}

	/** Inserts the user, or replaces it when it has an id. */
	public void saveUser(int cloudId, String cloudName, User user) {
		mongoTemplate.save(user, collection(cloudId, User.class));
	}

	/** The number of users whose active flag equals active. */
	public long countOfPresentUsers(int cloudId, String cloudName, boolean active) {
		return mongoTemplate.count(Query.query(Criteria.where("active").is(active)), User.class,
				collection(cloudId, User.class));
	}

	/** The number of users whose active flag equals active and with syncEnabled. */
	public long countOfPresentSyncUsers(int cloudId, String cloudName, boolean active) {
		return mongoTemplate.count(Query.query(Criteria.where("active").is(active).and("syncEnabled").is(true)),
				User.class, collection(cloudId, User.class));
	}

	/** The number of users whose active flag equals active and with backupEnabled. */
	public long countOfPresentBackupUsers(int cloudId, String cloudName, boolean active) {
		return mongoTemplate.count(Query.query(Criteria.where("active").is(active).and("backupEnabled").is(true)),
				User.class, collection(cloudId, User.class));
	}

	/** The number of users whose active flag equals active and with onedriveBkpEnabled. */
	public long countOfPresentODBBackupUsers(int cloudId, String cloudName, boolean active) {
		return mongoTemplate.count(Query.query(Criteria.where("active").is(active).and("onedriveBkpEnabled").is(true)),
				User.class, collection(cloudId, User.class));
	}

	/** Adds the audit entry (same collection as AuditHistoryDao.saveAudit). */
	public void saveAudit(int cloudId, String cloudName, AuditHistory audit) {
		mongoTemplate.insert(audit, collection(cloudId, AuditHistory.class));
	}
}
