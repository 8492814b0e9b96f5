/*
 * Describes the source installation in the export: the rich filters version, an optional value
 * named richFiltersSen, and the versions of other components.
 */
package com.ixderix.rf.migrate.cloud;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.util.Immutable;

import java.util.Map;
import java.util.Optional;

import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

final class MigrationSourceData {

    public final String richFiltersVersion;
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(JsonInclude.Include.NON_NULL) public final @Nullable String richFiltersSen;
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(JsonInclude.Include.NON_NULL) public final @Nullable Map<String, String> otherVersions;

    public MigrationSourceData(String richFiltersVersion, Optional<String> richFiltersSen, Map<String, String> otherVersions) {
        this.richFiltersVersion = richFiltersVersion;
        this.richFiltersSen = richFiltersSen.orElse(null);
        // An empty map becomes null so the key is left out of the JSON, and a missing
        // richFiltersSen likewise becomes null and is omitted.
        this.otherVersions = otherVersions.isEmpty() ? null : Immutable.immutableMapCopy(otherVersions);
    }
}
