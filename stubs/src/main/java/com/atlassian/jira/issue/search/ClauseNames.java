// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.search;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ClauseNames {
    private final String primaryName;
    private final Set<String> names;

    public ClauseNames(String primaryName, String... otherNames) {
        this.primaryName = primaryName;
        Set<String> all = new LinkedHashSet<>();
        all.add(primaryName);
        all.addAll(Arrays.asList(otherNames));
        this.names = Collections.unmodifiableSet(all);
    }

    public String getPrimaryName() {
        return primaryName;
    }

    public Set<String> getJqlFieldNames() {
        return names;
    }

    public boolean contains(String name) {
        return name != null && names.stream().anyMatch(n -> n.equalsIgnoreCase(name));
    }

    @Override
    public String toString() {
        return names.toString();
    }
}
