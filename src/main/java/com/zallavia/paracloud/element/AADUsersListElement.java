/*
 * Wraps one list of AADUserElement that starts empty. With no setter, callers fill it through the
 * list the getter returns.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * The AAD users a client asks to create (migrate) as users of the cloud.
 */
public class AADUsersListElement {

	private List<AADUserElement> aadUsersList = new ArrayList<>();

	public List<AADUserElement> getAadUsersList() {
		return aadUsersList;
	}
}
