/*
 * Bean for one stored login token, tying the token string to a device UUID, a user name, a client
 * type and a full User object.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A login token of a user on one device: the token, the device UUID (uniqueId), the user's name,
 * the client type and the user it belongs to.
 */
public class AuthorizationTokens {

	/**
	 * There is no setter, so callers cannot assign the id; it comes from the stored document.
	 */
	private ObjectId id;

	private String token;

	/** The device UUID the token was issued for. */
	private String uniqueId;

	private String userName;

	/**
	 * An int code that is 0 when not set.
	 */
	private int clientType;

	/**
	 * Holds a whole User rather than an id, so the user's fields are stored inside the token
	 * document.
	 */
	private User user;

	/** When the token was added or last updated, in milliseconds. */
	private long timestamp;

	public ObjectId getId() {
		return id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getClientType() {
		return clientType;
	}

	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
