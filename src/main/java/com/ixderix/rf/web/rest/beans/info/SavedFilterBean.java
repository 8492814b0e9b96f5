/*
 * Copies a saved filter's id, name and description into a bean for JSON output, leaving out the
 * description when it is empty.
 */
package com.ixderix.rf.web.rest.beans.info;

import com.atlassian.jira.issue.search.SearchRequest;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class SavedFilterBean {

    @JsonProperty
    public final Long id;

    @JsonProperty
    public final String name;

    @JsonProperty
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    public final String description;

    /**
     * Values are read once here, so later changes to the filter do not show in this bean.
     */
    public SavedFilterBean(SearchRequest searchRequest) {
        id = searchRequest.getId();
        name = searchRequest.getName();
        description = searchRequest.getDescription();
    }
}
