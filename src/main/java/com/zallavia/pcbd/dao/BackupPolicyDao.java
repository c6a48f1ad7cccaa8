/*
 * Reads a cloud's backup policies and marks a policy as changed. Marking writes one timestamp to
 * the policy and then to every user whose policyName matches, so the policy and its users carry
 * the same time. The two writes are separate operations, not one transaction.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
public class BackupPolicyDao extends BaseDao {

	/** All backup policies of the cloud. */
	public List<BackupPolicy> getAllBackupPolicies(int cloudId) {
		return mongoTemplate.findAll(BackupPolicy.class, collection(cloudId, BackupPolicy.class));
	}

	/**
	 * Sets policyModifiedTime to now on the policy and on the users holding it (User.policyName), so
	 * that their devices are told to refresh the policy.
	 */
	public void updatePolicyModifiedTime(int cloudId, ObjectId policyId) {
		// Reading the clock once gives the policy and its users the same value.
		long now = System.currentTimeMillis();
		// By default findAndModify returns the document as it was before the update, which still
		// has the policy name needed next; it returns null when no policy has that id, and then no
		// user is touched.
		BackupPolicy policy = mongoTemplate.findAndModify(Query.query(Criteria.where("_id").is(policyId)),
				Update.update("policyModifiedTime", now), BackupPolicy.class, collection(cloudId, BackupPolicy.class));
		if (policy != null) {
			// Users are matched on policyName exactly and with case, whereas getBackupPolicyByName
			// ignores case.
			mongoTemplate.updateMulti(Query.query(Criteria.where("policyName").is(policy.getPolicyName())),
					Update.update("policyModifiedTime", now), User.class, collection(cloudId, User.class));
		}
	}

	/** The backup policy whose policyName equals the name, ignoring case; or null. */
	public BackupPolicy getBackupPolicyByName(int cloudId, String policyName) {
		Query query = Query.query(equalsIgnoringCase("policyName", policyName));
		return mongoTemplate.findOne(query, BackupPolicy.class, collection(cloudId, BackupPolicy.class));
	}
}
