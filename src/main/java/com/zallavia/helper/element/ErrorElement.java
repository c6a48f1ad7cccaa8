/*
 * Plain holder filled through its setters; both fields stay null until set.
 */
package com.zallavia.helper.element;

/**
 * The error code and message sent back in an error answer.
 */
public class ErrorElement {

	private String errorCode;
	private String errorMessage;

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
