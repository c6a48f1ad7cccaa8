/*
 * Looks up job configurations in the cloud's JobConfig collection, telling the cloud-wide one
 * apart from per-server ones by the serverName field.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.JobConfig;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/** Job configurations: the cloud's own (no serverName) and one per server (serverName). */
@Repository
public class JobConfigDao extends BaseDao {

	/** The cloud's job configuration, the one stored without a serverName; or null. */
	public JobConfig getJobConfig(int cloudId) {
		// is(null) matches documents where serverName is null or missing. If there are several
		// such documents, findOne returns the first one the server yields.
		return mongoTemplate.findOne(Query.query(Criteria.where("serverName").is(null)), JobConfig.class,
				collection(cloudId, JobConfig.class));
	}

	/** The job configuration of that server, or null. */
	public JobConfig getJobConfigByServerName(int cloudId, String serverName) {
		// Passing a null serverName gives the same result as getJobConfig.
		return mongoTemplate.findOne(Query.query(Criteria.where("serverName").is(serverName)), JobConfig.class,
				collection(cloudId, JobConfig.class));
	}
}
