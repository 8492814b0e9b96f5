/*
 * Holds one page of saved filter search results for a reply. Each result is unwrapped to its
 * output bean and sent together with both page counters and the page size.
 */
package com.ixderix.rf.web.rest.beans.info;

import com.ixderix.rf.config.manage.RichFilterSearchResult;
import com.ixderix.rf.web.rest.beans.rf.JiraFilterOutputBean;

import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.jackson.annotate.JsonProperty;

public class SavedFiltersReplyBean {
	@JsonProperty("filters")
	@com.fasterxml.jackson.annotation.JsonProperty("filters")
	public final List<JiraFilterOutputBean> filters;

	@JsonProperty("pageIndex")
	@com.fasterxml.jackson.annotation.JsonProperty("pageIndex")
	public final int pageIndex;

	@JsonProperty("pageNumber")
	@com.fasterxml.jackson.annotation.JsonProperty("pageNumber")
	public final int pageNumber;
	
	@JsonProperty("pageSize")
	@com.fasterxml.jackson.annotation.JsonProperty("pageSize")
	public final int pageSize;

	public SavedFiltersReplyBean(List<RichFilterSearchResult.JiraFilterSearchResultOutputBean> filters, int pageNumber,
			int pageSize) {
		// Keeps each result's value in the same order as the input list.
		this.filters = filters.stream().map(f -> f.value).collect(Collectors.toList());
		// pageNumber is 1-based and pageIndex is the matching 0-based value: page 1 gives index 0
		// and page 3 gives index 2. No range check is made, so page 0 would give index -1.
		this.pageIndex = pageNumber - 1;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}
}
