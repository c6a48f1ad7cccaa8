/*
 * Unchecked exception carrying a numeric status beside its message.
 */
package com.zallavia.helper.exceptions;

/**
 * A failure the controllers turn into an error answer: the message, and a status (0 when none
 * was given) that callers may set as the response status.
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorStatus;

	public BaseException(String message) {
		// Status 0 stands for none.
		this(message, 0);
	}

	public BaseException(String message, int errorStatus) {
		super(message);
		this.errorStatus = errorStatus;
	}

	/** The status as text, or null when no status was given. */
	public String getErrorCode() {
		// e.g. 1200 gives "1200" and 0 gives null.
		return errorStatus == 0 ? null : String.valueOf(errorStatus);
	}

	public int getErrorStatus() {
		return errorStatus;
	}
}
