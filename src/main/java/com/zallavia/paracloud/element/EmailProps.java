/*
 * Gathers the values a mail is built from into one mutable bean: strings describing the action, a
 * device count, a recipient flag and the recipient list. Every string starts null and noOfDevices
 * starts at 0, so a mail whose action carries no device count reads 0.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/**
 * What a mail is about: the action (e.g. {@code device-blocked}, {@code user-limit-reached}), who
 * did it and on whom, the device, the date, the licence kind, and its recipients.
 */
public class EmailProps {

	private String action;

	private String actionBy;

	private String actionOn;

	private String userName;

	private String deviceName;

	private String startDate;

	/**
	 * A primitive count that cannot be null, so an unset count and a real count of 0 look the
	 * same.
	 */
	private int noOfDevices;

	/** The licence kind for limit mails, e.g. "User", "Sync User". */
	private String supportDescription;

	/** Where the limit was hit, e.g. "Portal" or "EndPoint". */
	private String bodyData;

	private boolean toUser;

	/**
	 * Unlike most list fields in this package, this one has no initializer, so getRecipents
	 * returns null until setRecipents is called. Callers that iterate it must set it first.
	 */
	private List<EmailRecipent> recipents;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionOn() {
		return actionOn;
	}

	public void setActionOn(String actionOn) {
		this.actionOn = actionOn;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public int getNoOfDevices() {
		return noOfDevices;
	}

	public void setNoOfDevices(int noOfDevices) {
		this.noOfDevices = noOfDevices;
	}

	public String getSupportDescription() {
		return supportDescription;
	}

	public void setSupportDescription(String supportDescription) {
		this.supportDescription = supportDescription;
	}

	public String getBodyData() {
		return bodyData;
	}

	public void setBodyData(String bodyData) {
		this.bodyData = bodyData;
	}

	public void setToUser(boolean toUser) {
		this.toUser = toUser;
	}

	public List<EmailRecipent> getRecipents() {
		return recipents;
	}

	public void setRecipents(List<EmailRecipent> recipents) {
		this.recipents = recipents;
	}
}
