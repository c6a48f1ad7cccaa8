/*
 * Binds one memberOf page, with the value array as groupInfo and the paging link. nextLink is null
 * on the last page, so paging continues until it reads null.
 */
package com.zallavia.paracloud.element;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of the Microsoft Graph {@code memberOf} response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphResponseForMemberOf {

	@JsonProperty("value")
	private List<GraphGroupInfo> groupInfo;

	@JsonProperty("@odata.nextLink")
	private String nextLink;

	public List<GraphGroupInfo> getGroupInfo() {
		return groupInfo;
	}

	public String getNextLink() {
		return nextLink;
	}
}
