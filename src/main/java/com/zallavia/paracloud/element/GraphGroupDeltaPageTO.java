/*
 * Binds the value array and the two paging links of a delta page. In a Graph delta query, a page
 * holds nextLink while more pages follow and the last page holds deltaLink instead, so a reader
 * follows nextLink until it is null.
 */
package com.zallavia.paracloud.element;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of the Microsoft Graph {@code groups/delta} response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphGroupDeltaPageTO {

	@JsonProperty("value")
	private List<GraphGroupDeltaItemTO> itemList;

	@JsonProperty("@odata.nextLink")
	private String nextLink;

	@JsonProperty("@odata.deltaLink")
	private String deltaLink;

	public List<GraphGroupDeltaItemTO> getItemList() {
		return itemList;
	}

	public String getNextLink() {
		return nextLink;
	}

	public String getDeltaLink() {
		return deltaLink;
	}
}
