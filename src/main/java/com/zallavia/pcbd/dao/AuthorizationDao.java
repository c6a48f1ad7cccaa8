/*
 * Stores authorization tokens in a per-cloud collection and finds them by token value, by device
 * unique id or by user name. User-name matches are case-insensitive through
 * BaseDao.equalsIgnoringCase. "Latest" means sorting on timestamp in descending order and taking
 * the first result. saveToken upserts only the listed fields and picks the record to overwrite by
 * id, then by unique id, then by token value, so one device keeps a single record.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

import org.springframework.stereotype.Repository;

@Repository
public class AuthorizationDao extends BaseDao {

	/**
	 * These are the field names used in the stored documents; queries and updates must use the
	 * same strings.
	 */
	private static final String TOKEN = "token";
	private static final String USER_NAME = "userName";
	private static final String UNIQUE_ID = "uniqueId";
	private static final String CLIENT_TYPE = "clientType";
	private static final String TIMESTAMP = "timestamp";

	/** The record of a token value; null when unknown. */
	public AuthorizationTokens getTokenByToken(int cloudId, String token) {
		// An exact, case-sensitive match on the token value; if several records share the value,
		// findOne returns the first one found.
		Query query = Query.query(Criteria.where(TOKEN).is(token));
		return mongoTemplate.findOne(query, AuthorizationTokens.class, collection(cloudId, AuthorizationTokens.class));
	}

	/** The latest token bound to the device (unique id); null when none. */
	public AuthorizationTokens getTokenByUniqueId(int cloudId, String uniqueId) {
		// The descending timestamp sort makes findOne return the newest record when a device has
		// several.
		Query query = Query.query(Criteria.where(UNIQUE_ID).is(uniqueId))
				.with(Sort.by(Sort.Direction.DESC, TIMESTAMP));
		return mongoTemplate.findOne(query, AuthorizationTokens.class, collection(cloudId, AuthorizationTokens.class));
	}

	/** The user's latest token (user name matched case-insensitively); null when none. */
	public AuthorizationTokens getLatestTokenByUserName(int cloudId, String userName) {
		Query query = Query.query(userNameIs(userName)).with(Sort.by(Sort.Direction.DESC, TIMESTAMP));
		return mongoTemplate.findOne(query, AuthorizationTokens.class, collection(cloudId, AuthorizationTokens.class));
	}

	/**
	 * The user's tokens of the client type that are bound to a device, newest first; at most limit
	 * of them, all when limit is 0.
	 */
	public List<AuthorizationTokens> getLatestDeviceTokens(int cloudId, String userName, int clientType, int limit) {
		// In MongoDB, nin(null, "") also excludes documents that lack the field, so only records
		// with a real unique id remain.
		Query query = Query.query(new Criteria().andOperator(userNameIs(userName),
				Criteria.where(CLIENT_TYPE).is(clientType), Criteria.where(UNIQUE_ID).nin(null, "")))
				.with(Sort.by(Sort.Direction.DESC, TIMESTAMP)).limit(limit);
		return mongoTemplate.find(query, AuthorizationTokens.class, collection(cloudId, AuthorizationTokens.class));
	}

	/**
	 * Stores the token's value, user name, device (unique id), client type and time; the user
	 * itself is not stored with it. Updates the record with the same id, else the one of the same
	 * device, else the one with the same token value; adds a record when there is none.
	 */
	public void saveToken(int cloudId, AuthorizationTokens tokens) {
		Criteria criteria;
		// Example: a token with no id but unique id "D1" overwrites device D1's record even when
		// its token value differs. With neither an id nor a unique id, the first record with the
		// same token value is overwritten.
		if (tokens.getId() != null) {
			criteria = Criteria.where("_id").is(tokens.getId());
		} else if (StringUtils.hasText(tokens.getUniqueId())) {
			criteria = Criteria.where(UNIQUE_ID).is(tokens.getUniqueId());
		} else {
			criteria = Criteria.where(TOKEN).is(tokens.getToken());
		}
		// Null getters are written as nulls and clear the stored field. _id is never set here, so
		// an upsert keyed by unique id or token value creates its record with a newly generated
		// id.
		Update update = new Update().set(TOKEN, tokens.getToken()).set(USER_NAME, tokens.getUserName())
				.set(UNIQUE_ID, tokens.getUniqueId()).set(CLIENT_TYPE, tokens.getClientType())
				.set(TIMESTAMP, tokens.getTimestamp());
		mongoTemplate.upsert(Query.query(criteria), update, AuthorizationTokens.class,
				collection(cloudId, AuthorizationTokens.class));
	}

	/** Removes the tokens of the device (unique id) that belong to the user (any user when null). */
	public void deleteAuthTokenByUserAndUniqueID(int cloudId, User user, String uniqueId) {
		// Without this guard, a null or empty unique id would match, and remove, the records that
		// have no device.
		if (!StringUtils.hasText(uniqueId)) {
			return;
		}
		Criteria criteria = Criteria.where(UNIQUE_ID).is(uniqueId);
		// A user with a blank name counts as no user, so the device's tokens are removed whichever
		// user holds them.
		if (user != null && StringUtils.hasText(user.getUserName())) {
			criteria = new Criteria().andOperator(criteria, userNameIs(user.getUserName()));
		}
		mongoTemplate.remove(Query.query(criteria), AuthorizationTokens.class,
				collection(cloudId, AuthorizationTokens.class));
	}

	/**
	 * A case-insensitive whole-value match on userName, shared by the lookups and the delete.
	 */
	private Criteria userNameIs(String userName) {
		return equalsIgnoringCase(USER_NAME, userName);
	}
}
