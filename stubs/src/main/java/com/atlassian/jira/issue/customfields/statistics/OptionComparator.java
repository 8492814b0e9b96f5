// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.customfields.statistics;

import com.atlassian.jira.issue.customfields.option.Option;

import java.util.Comparator;

/** Orders options by sequence, nulls first. */
public class OptionComparator implements Comparator<Option> {
    static final Comparator<Option> ORDER = Comparator.nullsFirst(Comparator.comparing(Option::getSequence,
            Comparator.nullsFirst(Comparator.naturalOrder())));

    @Override
    public int compare(Option a, Option b) {
        return ORDER.compare(a, b);
    }
}
