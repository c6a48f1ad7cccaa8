/*
 * Reads a cloud's properties from its per-cloud collection and looks up clouds by name in one
 * shared collection.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudProperties;


import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class CloudDao extends BaseDao {

	/** The cloud's properties (one document per cloud), or null. */
	public CloudProperties getCloudProperties(int cloudId) {
		// The empty query returns the first document found.
		return mongoTemplate.findOne(new Query(), CloudProperties.class, collection(cloudId, CloudProperties.class));
	}

	/** The cloud whose cloudName equals the name, ignoring case (global "cloud" collection); or null. */
	public Cloud getCloudByName(String cloudName) {
		Query query = Query.query(equalsIgnoringCase("cloudName", cloudName));
		// The collection name is fixed here rather than built with collection(), so it is shared
		// by all clouds.
		return mongoTemplate.findOne(query, Cloud.class, "cloud");
	}
}
