/*
 * Collects the distinct user keys and non-blank JQL strings met while scanning data, keeping them
 * in first-seen order, and the getters return immutable sets of what has been gathered so far.
 */
package com.ixderix.rf.migrate.cloud;

import com.ixderix.rf.util.Immutable;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;

public final class MappingDataAccumulator {

    private final Set<String> userKeys = new LinkedHashSet<>();
    private final Set<String> inputJql = new LinkedHashSet<>();


    public void addUserKey(String newKey) {
        this.userKeys.add(newKey);
    }

    /**
     * Null, empty or whitespace-only JQL is dropped, and a repeat of an earlier string adds
     * nothing.
     */
    public void addJql(@Nullable String newJql) {
        if (StringUtils.isNotBlank(newJql)) {
            this.inputJql.add(newJql);
        }
    }

    public Set<String> getUserKeys() {
        return Immutable.immutableSetCopy(userKeys);
    }

    public Set<String> getInputJql() {
        return Immutable.immutableSetCopy(inputJql);
    }
}
