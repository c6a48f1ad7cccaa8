/*
 * Looks up a cloud's backup folders by their exact path.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BackupFolders;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class BackupFoldersDao extends BaseDao {

	/** The backup folder with that folderPath, or null. */
	public BackupFolders getBackupFolders(int cloudId, String cloudName, String folderPath) {
		// cloudName is not used; the folderPath match is exact and case-sensitive, and when paths
		// repeat, the first one found is returned.
		return mongoTemplate.findOne(Query.query(Criteria.where("folderPath").is(folderPath)), BackupFolders.class,
				collection(cloudId, BackupFolders.class));
	}
}
