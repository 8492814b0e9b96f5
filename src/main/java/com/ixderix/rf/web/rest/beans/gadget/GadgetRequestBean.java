package com.ixderix.rf.web.rest.beans.gadget;

import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.web.rest.beans.ActiveFiltersBean;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Contains the gadget request parameters that are expected by RF's web services.
 */
public abstract class GadgetRequestBean extends ReflectionToString {
    /** Title of the gadget */
    public final @Nullable String gadgetTitle;

    /** Dashboard Id of the gadget, if it's displayed on a dashboard */
    public final @Nullable String dashboardId;

    /** RF ID of the rich filter */
    public final @Nullable String richFilterId;

    /** The user-specified working query string. */
    public final @Nullable String workingQuery;
    /** The current active filters, which may modify the user-specified filters. */
    public final ActiveFiltersBean activeFilters;

    /**
     * Protected constructor for sub-classes.
     *
     * @param gadgetTitle title of the gadget in Jira
     * @param dashboardId dashboard ID containing the gadget
     * @param richFilterId RF's ID for the Gadget
     * @param workingQuery user-specified working query or {@code null}
     * @param activeFilters active filters or {@code null}
     */
    protected GadgetRequestBean( final @Nullable String gadgetTitle, final @Nullable String dashboardId,
            final @Nullable String richFilterId, final @Nullable String workingQuery,
            final @Nullable ActiveFiltersBean activeFilters ) {
        this.gadgetTitle = gadgetTitle;
        this.dashboardId = dashboardId;
        this.richFilterId = richFilterId;
        this.workingQuery = workingQuery;
        // A null argument becomes ActiveFiltersBean.EMPTY, so activeFilters is never null and
        // readers need no null check.
        if ( null != activeFilters )
            this.activeFilters = activeFilters;
        else
            this.activeFilters = ActiveFiltersBean.EMPTY;
    }
}
