/*
 * Binds one group from a delta page: its display name and its members@delta list. Nothing
 * initializes the list, so it stays null when the page carries no member changes for the group.
 */
package com.zallavia.paracloud.element;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A group in a Microsoft Graph {@code groups/delta} page, with its member changes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphGroupDeltaItemTO {

	/** Public: the AAD service reads it directly. */
	public String displayName;

	@JsonProperty("members@delta")
	private List<GroupDeltaUserItemTO> members;

	public String getDisplayName() {
		return displayName;
	}

	public List<GroupDeltaUserItemTO> getMembers() {
		return members;
	}
}
