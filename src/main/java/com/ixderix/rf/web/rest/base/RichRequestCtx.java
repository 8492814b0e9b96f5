/*
 * Adds the values resolved from a gadget request to the REST request context: the dashboard id,
 * the rich filter and the base and working queries derived from it. Any of these may be null when
 * stored. Callers choose how to treat that: the filter and base-query getters throw, while the
 * working-query and dashboard getters hand back null.
 */
package com.ixderix.rf.web.rest.base;

import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.query.BaseQuery;
import com.ixderix.rf.query.WorkingQuery;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.gadget.GadgetRequestBean;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class RichRequestCtx<T extends GadgetRequestBean> extends RestRequestCtx<T> {

    public final @Nullable Long dashboardId;
    public final @Nullable RichFilterDef richFilter;
    public final @Nullable BaseQuery baseQuery;
    public final @Nullable WorkingQuery workingQuery;

    protected RichRequestCtx(RequestCtx ctx, @NonNull T gadgetRequest,
            @Nullable Long dashboardId, @Nullable RichFilterDef richFilter, @Nullable BaseQuery baseQuery,
            @Nullable WorkingQuery workingQuery) {
        super(ctx, gadgetRequest);

        this.dashboardId = dashboardId;
        this.richFilter = richFilter;
        this.baseQuery = baseQuery;
        this.workingQuery = workingQuery;
    }

    /**
     * Use this only where a filter is required. A request without one fails here with
     * IllegalStateException, and the message includes this context's toString.
     */
    public final RichFilterDef getRichFilter() {
        if (null != richFilter) {
            return richFilter;
        }
        throw new IllegalStateException("No rich filter found for request: " + this);
    }

    /**
     * Like getRichFilter, a missing base query is treated as a caller error and throws instead of
     * returning null.
     */
    public final BaseQuery getBaseQuery() {
        if (null != baseQuery) {
            return baseQuery;
        }
        throw new IllegalStateException("No base query found for request: " + this);
    }

    @Nullable
    public final WorkingQuery getWorkingQuery() {
        return workingQuery;
    }

    public @Nullable Long getDashboardId() {
        return dashboardId;
    }

}
