/*
 * Answers two lookups used while building migrated gadgets and dashboards: a user key to its
 * account id, and a server JQL string to its mapped JQL.
 */
package com.ixderix.rf.migrate.cloud;

import com.google.common.collect.Maps;
import com.ixderix.rf.util.Immutable;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;

public final class MappedDataSupplier {

    private final Map<String, String> userKeyToAccountIds;
    private final Map<String, String> mappedJql;

    public MappedDataSupplier(Map<String, @Nullable String> userKeyToAccountIds, Map<String, String> mappedJql) {
        // do this mapping to drop any null values
        this.userKeyToAccountIds = Immutable.immutableMapCopy(Maps.filterValues(userKeyToAccountIds, Objects::nonNull));
        this.mappedJql = Immutable.immutableMapCopy(mappedJql);
    }

    /**
     * Empty when the key is unknown or was given a null account id, since null entries were
     * filtered out at construction.
     */
    public Optional<String> getAccountIdForUserKey(String userKey) {
        return Optional.ofNullable(userKeyToAccountIds.get(userKey));
    }

    /**
     * Blank or null input is returned unchanged, while non-blank JQL with no mapping yields null,
     * so callers such as MigratedGadget fall back to the original text.
     */
    public @Nullable String getJql(@Nullable String inputJql) {
        if (StringUtils.isBlank(inputJql)) {
            return inputJql;
        }

        return mappedJql.get(inputJql);
    }
}
