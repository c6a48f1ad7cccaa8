/*
 * Reads settings stored per cloud from the collection chosen by collection(cloudId, type).
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.Proxy;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class SettingsDao extends BaseDao {

	/** The cloud's stored proxy setting (one document per cloud), or null. */
	public Proxy getProxy(int cloudId) {
		// An empty Query matches every document, so the first one returned is taken.
		return mongoTemplate.findOne(new Query(), Proxy.class, collection(cloudId, Proxy.class));
	}
}
