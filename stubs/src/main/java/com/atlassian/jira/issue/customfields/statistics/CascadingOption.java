// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.customfields.statistics;

import com.atlassian.jira.issue.customfields.option.Option;

import java.util.Objects;

/** A cascading select value: a parent option and an optional child option. */
public class CascadingOption {
    private final Option parent;
    private final Option child;

    public CascadingOption(Option parent, Option child) {
        this.parent = parent;
        this.child = child;
    }

    public Option getParent() {
        return parent;
    }

    public Option getChild() {
        return child;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CascadingOption && Objects.equals(parent, ((CascadingOption) o).parent)
                && Objects.equals(child, ((CascadingOption) o).child);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parent, child);
    }

    @Override
    public String toString() {
        return parent + (child == null ? "" : " - " + child);
    }
}
