/*
 * Holds a group's id, its name and the user names of its members. On a new Group the member list
 * starts empty rather than null.
 */
package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

/**
 * A group of users, by name; an admin who is not a full admin sees the devices and containers of
 * his group's users.
 */
public class Group {

	private ObjectId id;

	private String groupName;

	/** User names of the members. */
	private List<String> users = new ArrayList<>();

	public List<String> getUsers() {
		return users;
	}
}
