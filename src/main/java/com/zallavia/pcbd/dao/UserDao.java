/*
 * Reads and writes one cloud's users, and also looks up groups and inserts audit entries, always
 * in per-cloud collections. Name lookups go through the inherited equalsIgnoringCase, so callers
 * may pass names in any case. The four count methods share the active filter and differ only in
 * the extra flag they require. Lookups that set no sort return whichever matching document the
 * server yields first.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class UserDao extends BaseDao {

	/** The user whose userName or aadLoginId equals the name, ignoring case; or null. */
	public User getUserByUserNameOrAADLoginId(int cloudId, String userName) {
		// One argument is tried against two fields. If different users match on different fields,
		// the one returned depends on server order.
		Query query = Query.query(new Criteria().orOperator(equalsIgnoringCase("userName", userName),
				equalsIgnoringCase("aadLoginId", userName)));
		return mongoTemplate.findOne(query, User.class, collection(cloudId, User.class));
	}

	/** The user whose userName equals the name, ignoring case; or null. */
	public User getUserByName(int cloudId, String userName) {
		// Only userName is tried; aadLoginId and emailId are not.
		Query query = Query.query(equalsIgnoringCase("userName", userName));
		return mongoTemplate.findOne(query, User.class, collection(cloudId, User.class));
	}

	/** All users of the cloud. */
	public List<User> getAllUsers(int cloudId) {
		// Loads every user into memory at once, with no paging.
		return mongoTemplate.findAll(User.class, collection(cloudId, User.class));
	}

	/** Inserts the user, or replaces it when it has an id. */
	public void saveUser(int cloudId, String cloudName, User user) {
		// save replaces the whole stored document when the id is set, so values not set on user do
		// not carry over from the stored copy.
		mongoTemplate.save(user, collection(cloudId, User.class));
	}

	/** The number of users whose active flag equals active. */
	public long countOfPresentUsers(int cloudId, String cloudName, boolean active) {
		// Passing false counts inactive users. Users with no active field match neither true nor
		// false.
		return mongoTemplate.count(Query.query(Criteria.where("active").is(active)), User.class,
				collection(cloudId, User.class));
	}

	/** The number of users whose active flag equals active and with syncEnabled. */
	public long countOfPresentSyncUsers(int cloudId, String cloudName, boolean active) {
		// Users whose syncEnabled is false or missing are not counted.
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
		// AuditHistory has no id property, so each call adds a new document and never updates one.
		mongoTemplate.insert(audit, collection(cloudId, AuditHistory.class));
	}

	/** The user with that id; or null. */
	public User getUserById(int cloudId, ObjectId userId) {
		return mongoTemplate.findById(userId, User.class, collection(cloudId, User.class));
	}

	/** The users whose policyName, syncPolicyName or odbPolicyName is one of the policy names. */
	public List<User> getUsersUnderPolicies(int cloudId, List<String> policyNames) {
		// A user matches when any one of the three fields is in the list. An empty list matches no
		// one.
		Query query = Query.query(new Criteria().orOperator(Criteria.where("policyName").in(policyNames),
				Criteria.where("syncPolicyName").in(policyNames), Criteria.where("odbPolicyName").in(policyNames)));
		return mongoTemplate.find(query, User.class, collection(cloudId, User.class));
	}

	/** The group whose users (user names) hold the name, ignoring case; or null. */
	public Group getGroupOfUser(int cloudId, String userName) {
		// users is a list field, so each element is tested. If the name is in several groups, only
		// one group is returned.
		Query query = Query.query(equalsIgnoringCase("users", userName));
		return mongoTemplate.findOne(query, Group.class, collection(cloudId, Group.class));
	}

	/** The user whose userName or emailId equals the name, ignoring case; or null. */
	public User getUserByUserNameOrEmail(int cloudId, String userName) {
		// Same shape as getUserByUserNameOrAADLoginId, but with emailId as the second field.
		Query query = Query.query(new Criteria().orOperator(equalsIgnoringCase("userName", userName),
				equalsIgnoringCase("emailId", userName)));
		return mongoTemplate.findOne(query, User.class, collection(cloudId, User.class));
	}

	/** The user whose aadLoginId equals the id, ignoring case; or null. */
	public User getUserByAADLoginId(int cloudId, String aadLoginId) {
		Query query = Query.query(equalsIgnoringCase("aadLoginId", aadLoginId));
		return mongoTemplate.findOne(query, User.class, collection(cloudId, User.class));
	}

	/** The users with admin set. */
	public List<User> getAllAdmins(int cloudId) {
		// Users whose admin field is false or missing are left out.
		return mongoTemplate.find(Query.query(Criteria.where("admin").is(true)), User.class,
				collection(cloudId, User.class));
	}

	/** An admin with serverBackupEnabled set; or null. */
	public User getAdminWithServerBackupEnabled(int cloudId) {
		// If several admins qualify, whichever one the server yields first is returned.
		Query query = Query.query(Criteria.where("admin").is(true).and("serverBackupEnabled").is(true));
		return mongoTemplate.findOne(query, User.class, collection(cloudId, User.class));
	}
}
