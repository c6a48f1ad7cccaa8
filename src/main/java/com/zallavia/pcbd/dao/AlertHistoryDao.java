/*
 * Appends alert entries to the cloud's own alert collection.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.AlertHistory;

import org.springframework.stereotype.Repository;

/**
 * The alerts of a cloud (device limit reached, device decoupled, ...), kept in the cloud's own
 * collection.
 */
@Repository
public class AlertHistoryDao extends BaseDao {

	public void saveAlertHistory(int cloudId, AlertHistory alertHistory) {
		// insert always adds a document and never replaces one; an entry whose id is already
		// stored is rejected with a duplicate key error.
		mongoTemplate.insert(alertHistory, collection(cloudId, AlertHistory.class));
	}
}
