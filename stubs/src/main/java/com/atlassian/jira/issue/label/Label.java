// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.label;

/** A label of an issue; labels are equal when their texts are. */
public class Label {
    private final String label;

    public Label(String label) { this.label = label; }

    public String getLabel() { return label; }

    @Override
    public boolean equals(Object o) { return o instanceof Label && label.equals(((Label) o).label); }

    @Override
    public int hashCode() { return label.hashCode(); }

    @Override
    public String toString() { return label; }
}
