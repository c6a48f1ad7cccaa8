/*
 * Reads and stores a cloud's access tokens through AuthorizationDao and joins each record read to
 * its user through UserDao. Every read method returns null for a blank key before querying, then
 * passes the record or records to withCurrentUser, which looks the user up again by the stored
 * name and sets it on the record itself. Writes go through addTokenOrUpdate, which fills in a
 * missing token value, the user name and the time before handing the record to the DAO.
 * addTokenByUser only builds a record and calls it.
 */
package com.zallavia.cloud.security.service;

import com.zallavia.pcbd.dao.AuthorizationDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * The access tokens of a cloud. A token is stored with the name of its user; whenever a token is
 * read, its user is the one stored now (null when that user no longer exists), so later changes
 * to the user are seen. A token bound to a device carries the device UUID as its unique id.
 */
@Service
public class AuthorizationService {

	@Autowired
	private AuthorizationDao authorizationDao;

	@Autowired
	private UserDao userDao;

	/** The token's record with its current user; null for an unknown token. */
	public AuthorizationTokens getTokenDetailsForToken(int cloudId, String cloudName, String token) {
		// A null, empty or whitespace-only token is answered with null before any query is made.
		if (!StringUtils.hasText(token)) {
			return null;
		}
		return withCurrentUser(cloudId, authorizationDao.getTokenByToken(cloudId, token));
	}

	/** The latest token of the device; null when the device has none. */
	public AuthorizationTokens getAuthorizationTokenForDeviceUUID(int cloudId, String cloudName, String deviceUUID) {
		if (!StringUtils.hasText(deviceUUID)) {
			return null;
		}
		return withCurrentUser(cloudId, authorizationDao.getTokenByUniqueId(cloudId, deviceUUID));
	}

	/** The user's latest token; null when the user has none. */
	public AuthorizationTokens getAuthorizationTokenForUserName(int cloudId, String cloudName, String userName) {
		if (!StringUtils.hasText(userName)) {
			return null;
		}
		return withCurrentUser(cloudId, authorizationDao.getLatestTokenByUserName(cloudId, userName));
	}

	/**
	 * The user's device tokens of the client type, newest first, at most as many as the cloud
	 * allows devices (all when the cloud sets no number). Null without a user.
	 */
	public List<AuthorizationTokens> getLatestTokensByUserAndClientTypeForRegisterdDevices(int cloudId,
			String cloudName, User user, int clientType, Cloud cloud) {
		if (user == null || !StringUtils.hasText(user.getUserName())) {
			return null;
		}
		// A null cloud and a negative allowed count both give 0; e.g. -3 becomes 0, while 5 lets
		// at most five tokens through.
		int limit = cloud == null ? 0 : Math.max(cloud.getNoOfDevicesAllowed(), 0);
		List<AuthorizationTokens> tokens = authorizationDao.getLatestDeviceTokens(cloudId, user.getUserName(),
				clientType, limit);
		// Each returned record is updated in place, so the list handed back carries current users;
		// a token whose stored user name is blank or whose user is gone gets null.
		for (AuthorizationTokens token : tokens) {
			withCurrentUser(cloudId, token);
		}
		return tokens;
	}

	/**
	 * Stores the token: the stored record with the same id, else the one of the same device, else
	 * the one with the same token value is updated; a new record is added otherwise. The token
	 * belongs to its user's name (the user handed in, when there is one); a token without a value
	 * gets a random one.
	 */
	public void addTokenOrUpdate(int cloudId, String cloudName, AuthorizationTokens tokens) {
		if (tokens == null) {
			return;
		}
		if (!StringUtils.hasText(tokens.getToken())) {
			// Random UUID text, so every stored record has a value that getTokenDetailsForToken
			// can look up.
			tokens.setToken(UUID.randomUUID().toString());
		}
		// The attached user's name wins over a userName already set on the record; without a named
		// user the record keeps its own.
		if (tokens.getUser() != null && StringUtils.hasText(tokens.getUser().getUserName())) {
			tokens.setUserName(tokens.getUser().getUserName());
		}
		// Set on every save, update as well as add.
		tokens.setTimestamp(System.currentTimeMillis());
		authorizationDao.saveToken(cloudId, tokens);
	}

	/** Adds a token of the user that is bound to no device. */
	public void addTokenByUser(int cloudId, String cloudName, String token, String userName, int clientType) {
		AuthorizationTokens tokens = new AuthorizationTokens();
		// A null or blank token is replaced with a random one in addTokenOrUpdate; no unique id is
		// set, so the record belongs to no device.
		tokens.setToken(token);
		tokens.setUserName(userName);
		tokens.setClientType(clientType);
		addTokenOrUpdate(cloudId, cloudName, tokens);
	}

	private AuthorizationTokens withCurrentUser(int cloudId, AuthorizationTokens tokens) {
		if (tokens == null) {
			return null;
		}
		String userName = tokens.getUserName();
		// A blank stored name skips the look-up and clears any user already on the record.
		tokens.setUser(StringUtils.hasText(userName) ? userDao.getUserByName(cloudId, userName) : null);
		return tokens;
	}
}
