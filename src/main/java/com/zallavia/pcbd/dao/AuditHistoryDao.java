/*
 * Appends audit entries to a cloud's audit collection.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.AuditHistory;

import org.springframework.stereotype.Repository;

@Repository
public class AuditHistoryDao extends BaseDao {

	/** Adds the audit entry. */
	public void saveAudit(int cloudId, String cloudName, AuditHistory audit) {
		// cloudName is not used; only cloudId chooses the collection.
		mongoTemplate.insert(audit, collection(cloudId, AuditHistory.class));
	}
}
