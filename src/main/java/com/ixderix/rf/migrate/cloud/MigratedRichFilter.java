/*
 * Wraps a stored rich filter for export, flattening its properties into the same JSON object and
 * adding a count of admin users who had no account id.
 */
package com.ixderix.rf.migrate.cloud;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.impl.StoredRichFilter;
import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonUnwrapped;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class MigratedRichFilter extends ReflectionToString {

    @JsonUnwrapped @com.fasterxml.jackson.annotation.JsonUnwrapped public final StoredRichFilter richFilter;

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(JsonInclude.Include.NON_NULL) public final @Nullable Integer missingAdminAccountIds;

    public MigratedRichFilter(StoredRichFilter filter, int missingAdminAccountIds) {
        this.richFilter = filter;
        // Zero or negative counts become null so the field is omitted from the JSON, while a count
        // of 3 is written as 3.
        this.missingAdminAccountIds = missingAdminAccountIds > 0 ? missingAdminAccountIds : null;
    }
}
