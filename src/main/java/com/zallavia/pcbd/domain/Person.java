/*
 * Plain bean for one directory entry: full and display names, mail address, enabled flag, group
 * kind and organizational unit. Every getter and setter passes its field straight through with no
 * checks. Anything the directory leaves out therefore stays null, or false in the case of
 * accountStatus.
 */
package com.zallavia.pcbd.domain;

/**
 * A person as the LDAP directory returns it. adGroupType is "sync" or "backup" when the person is
 * in a group of that kind; accountStatus is true for an enabled account.
 */
public class Person {

	private String fullName;
	private String emailId;
	private boolean accountStatus;
	private String adGroupType;
	/**
	 * The organizational unit exactly as it was given; nothing here parses or checks it.
	 */
	private String organizationalUnit;
	private String displayName;

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public boolean isAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(boolean accountStatus) {
		this.accountStatus = accountStatus;
	}

	public String getAdGroupType() {
		return adGroupType;
	}

	public void setAdGroupType(String adGroupType) {
		this.adGroupType = adGroupType;
	}

	public String getOrganizationalUnit() {
		return organizationalUnit;
	}

	public void setOrganizationalUnit(String organizationalUnit) {
		this.organizationalUnit = organizationalUnit;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
