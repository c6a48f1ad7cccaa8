/*
 * Gives every DAO a shared MongoTemplate plus two helpers, one for per-cloud collection names and
 * one for case-insensitive equality.
 */
package com.zallavia.pcbd.dao;

import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.util.StringUtils;

/**
 * Base of the DAOs: each cloud's documents are kept in collections of their own, named after the
 * cloud id and the document type.
 */
public abstract class BaseDao {

	@Autowired
	protected MongoTemplate mongoTemplate;

	protected String collection(int cloudId, Class<?> type) {
		// Example: cloud 7 with DeviceBackupOverView gives "c7_deviceBackupOverView". The name
		// comes from the Java simple name, so renaming a domain class points its data at another
		// collection.
		return "c" + cloudId + "_" + StringUtils.uncapitalize(type.getSimpleName());
	}

	/** Matches documents whose field (or an element of it) is the whole value, ignoring case. */
	protected static Criteria equalsIgnoringCase(String field, String value) {
		// Pattern.quote escapes regex characters, so "a.b" matches only "a.b" and not "axb"; the ^
		// and $ anchors force a whole-value match, and "i" ignores case.
		return Criteria.where(field).regex("^" + Pattern.quote(value) + "$", "i");
	}
}
