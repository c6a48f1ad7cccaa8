/*
 * Writes migration status documents to the cloud's MigrationStatus collection through the
 * inherited mongoTemplate, as one insert-or-replace call.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.MigrationStatus;

import org.springframework.stereotype.Repository;

@Repository
public class MigrationStatusDao extends BaseDao {

	/** Inserts the migration status, or replaces it when it has an id. */
	public void saveMigrationStatus(int cloudId, MigrationStatus migrationStatus) {
		mongoTemplate.save(migrationStatus, collection(cloudId, MigrationStatus.class));
	}
}
