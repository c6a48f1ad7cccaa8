/*
 * Passes alert entries to AlertHistoryDao under the cloud id.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.pcbd.dao.AlertHistoryDao;
import com.zallavia.pcbd.domain.AlertHistory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Records the alerts raised for a cloud's users and devices.
 */
@Service
public class AlertHistoryService {

	@Autowired
	private AlertHistoryDao alertHistoryDao;

	public void saveAlertHistory(int cloudId, String cloudName, AlertHistory alertHistory) {
		// A null entry is dropped silently and nothing is written.
		if (alertHistory == null) {
			return;
		}
		alertHistoryDao.saveAlertHistory(cloudId, alertHistory);
	}
}
