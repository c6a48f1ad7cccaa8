/*
 * Unchecked exception that carries only a message and no status.
 */
package com.zallavia.helper.exceptions;

/**
 * Thrown when creating a user would pass the number of users the cloud allows.
 */
public class UserLimitReachedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UserLimitReachedException(String message) {
		super(message);
	}
}
