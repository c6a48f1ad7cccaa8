/*
 * Builds an AuditHistory entry from the given action fields and stores it through AuditHistoryDao
 * under the cloud's id and name. Both public overloads use createAudit for the common fields. Only
 * the first also sets an action type, so entries from the second keep AuditHistory's default type.
 */
package com.zallavia.bluvault.ah.service;

import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.domain.AuditHistory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Writes the audit trail of a cloud: who did what, on which object, through which channel
 * ("Portal", "Endpoint", "Agent", ...) and when.
 */
@Service
public class AuditHistoryService {

	@Autowired
	private AuditHistoryDao auditHistoryDao;

	public void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionByUser,
			String actionOnObject, String actionUsingObject, long timestamp, int actionType) {
		AuditHistory audit = createAudit(action, actionByUser, actionOnObject, actionUsingObject, timestamp);
		audit.setActionType(actionType);
		// The cloud id and name go to the DAO beside the entry, because createAudit sets no cloud
		// on the entry itself.
		auditHistoryDao.saveAudit(cloudId, cloudName, audit);
	}

	/** An audit entry without an action type. */
	public void saveStatisticToDatabase(int cloudId, String cloudName, String action, String actionByUser,
			String actionOnObject, String actionUsingObject, long timestamp) {
		AuditHistory audit = createAudit(action, actionByUser, actionOnObject, actionUsingObject, timestamp);
		auditHistoryDao.saveAudit(cloudId, cloudName, audit);
	}

	private AuditHistory createAudit(String action, String actionByUser, String actionOnObject,
			String actionUsingObject, long timestamp) {
		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionByUser);
		audit.setActionOnObject(actionOnObject);
		audit.setActionUsingObject(actionUsingObject);
		audit.setTimestamp(timestamp);
		return audit;
	}
}
