/*
 * Jira component that computes hit counts for a gadget query. It first asks SearchHelper for the
 * unfiltered count. A known count of zero ends the work at once, and in any other case the
 * filtered search also runs. Both counts go into a HitCountResults, and the whole computation runs
 * inside Perf.getStr under the label getHitCounts.
 */
package com.ixderix.rf.collect.issues;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.collect.SearchHelper;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.util.Perf;

import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/** Collects unfiltered and filtered hit counts for gadget queries. */
@JiraComponent
@Profile("jira")
public final class HitCountsService
{
    private final SearchHelper searchHelper;

    /**
     * The constructor is protected, but since this class is nested, the enclosing service can
     * still create instances.
     */
    public static final class HitCountResults extends IssuesGadgetResults {

        protected HitCountResults(GadgetQuery gadgetQuery, long hitCount, @Nullable Long unfilteredHitCount) {
            super(gadgetQuery, hitCount, unfilteredHitCount);
        }
    }

    @Autowired
    public HitCountsService(SearchHelper searchHelper) {
        this.searchHelper = searchHelper;
    }

    /** Skips the filtered query when the unfiltered hit count is zero. */
    public HitCountResults getHitCounts(GadgetQuery gadgetQuery, @Nullable ApplicationUser user) throws SearchException {
        // A SearchException thrown by makeHitCounts propagates out through this wrapper to the
        // caller.
        return Perf.getStr("getHitCounts", () -> makeHitCounts(gadgetQuery, user));
    }

    private HitCountResults makeHitCounts(GadgetQuery gadgetQuery, @Nullable ApplicationUser user) throws SearchException {
        // Null means the unfiltered count is not available, which is different from zero.
        @Nullable final Long unfilteredHitCount = searchHelper.getUnfilteredHitCount(gadgetQuery, user);
        // When the unfiltered count is known to be 0, the filtered count is reported as 0 without
        // a second search; a null count still leads to the filtered search.
        if (null != unfilteredHitCount && unfilteredHitCount == 0)
            return new HitCountResults(gadgetQuery, 0, unfilteredHitCount);

        final long filteredHitCount = searchHelper.getFilteredHitCount(gadgetQuery, user);
        // The unfiltered count is passed on as is, including null.
        return new HitCountResults(gadgetQuery, filteredHitCount, unfilteredHitCount);
    }
}
