/*
 * Reads a member's id and its removed marker.
 */
package com.zallavia.paracloud.element;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A member entry of a group in a Microsoft Graph {@code groups/delta} page. A member taken out of
 * the group carries an {@code "@removed"} object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupDeltaUserItemTO {

	private String id;

	@JsonProperty("@removed")
	private Map<String, Object> removed;

	public String getId() {
		return id;
	}

	public boolean isRemoved() {
		// Any @removed value that is present, even an empty object {}, counts as removed. Only an
		// absent key or JSON null gives false.
		return removed != null;
	}
}
