/*
 * Finds a cloud's sync policy by name. It builds a case-insensitive match on policyName and runs
 * it against the collection that collection(cloudId, ...) names for that cloud.
 */
package com.zallavia.pcsd.dao;

import com.zallavia.pcbd.dao.BaseDao;
import com.zallavia.pcsd.domain.SyncPolicy;


import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class SyncPolicyDao extends BaseDao {

	/** The sync policy whose policyName equals the name, ignoring case; or null. */
	public SyncPolicy getSyncPolicyByName(int cloudId, String policyName) {
		Query query = Query.query(equalsIgnoringCase("policyName", policyName));
		// findOne returns the first match, or null when there is none, so names that differ only
		// in case yield just one policy.
		return mongoTemplate.findOne(query, SyncPolicy.class, collection(cloudId, SyncPolicy.class));
	}
}
