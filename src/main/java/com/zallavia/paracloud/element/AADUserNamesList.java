/*
 * Wraps one list of strings that starts empty. With no setter, callers fill it through the list
 * the getter returns.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * The user names (or AAD object ids) a client asks to look up in AAD.
 */
public class AADUserNamesList {

	private List<String> aadUserNames = new ArrayList<>();

	public List<String> getAadUserNames() {
		return aadUserNames;
	}
}
