/*
 * Keeps only the displayName of a memberOf entry. ignoreUnknown skips every other property of the
 * entry without error.
 */
package com.zallavia.paracloud.element;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A directory object (group) in a Microsoft Graph {@code memberOf} response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphGroupInfo {

	private String displayName;

	public String getDisplayName() {
		return displayName;
	}
}
