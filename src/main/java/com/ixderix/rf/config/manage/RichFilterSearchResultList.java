/*
 * Wraps a list of rich filter results for JSON under "richFilters", along with a "total" count.
 * The count is nullable, so a response may carry the list without any total.
 */
package com.ixderix.rf.config.manage;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

public class RichFilterSearchResultList {
    @JsonProperty("richFilters")
    @com.fasterxml.jackson.annotation.JsonProperty("richFilters")
    public final List<RichFilterSearchResult> richFilters;

    @JsonProperty("total")
    @com.fasterxml.jackson.annotation.JsonProperty("total")
    public final @Nullable Integer total;


    public RichFilterSearchResultList(List<RichFilterSearchResult> richFilters, @Nullable Integer total) {
        this.richFilters = richFilters;
        this.total = total;
    }
}
