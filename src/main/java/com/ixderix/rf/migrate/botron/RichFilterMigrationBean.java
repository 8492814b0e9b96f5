package com.ixderix.rf.migrate.botron;

import com.ixderix.rf.config.filters.impl.StoredRichFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON payload of the configuration export and import: the base URL of the source instance and
 * the exported rich filters. Bound by Jackson 1 or 2 through the public list and the accessors.
 */
public class RichFilterMigrationBean {

    String sourceUrl = "";

    public List<StoredRichFilter> richFilters = new ArrayList<>();

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }
}
