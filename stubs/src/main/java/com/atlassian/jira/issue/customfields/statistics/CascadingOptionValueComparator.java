// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.customfields.statistics;

import java.util.Comparator;

/** Orders cascading values by parent, then child (no child first), each by option sequence. */
public class CascadingOptionValueComparator implements Comparator<CascadingOption> {
    @Override
    public int compare(CascadingOption a, CascadingOption b) {
        int c = OptionComparator.ORDER.compare(a.getParent(), b.getParent());
        return c != 0 ? c : OptionComparator.ORDER.compare(a.getChild(), b.getChild());
    }
}
