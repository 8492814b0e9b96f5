package com.ixderix.rf.config.filters;

import com.atlassian.jira.entity.WithId;
import com.atlassian.jira.util.Named;
import com.ixderix.rf.config.filters.queue.RichQueueDef;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.quick.StaticFilterDef;
import com.ixderix.rf.config.filters.ratio.CustomRatioDef;
import com.ixderix.rf.config.filters.series.TimeSeriesDef;
import com.ixderix.rf.config.filters.value.CustomValueDef;
import com.ixderix.rf.config.filters.view.RichViewDef;

import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Read-only definition of a Rich Filter. Its own ID is separate from the JIRA filter whose search
 * it runs. It also holds admin users and the lists of static, dynamic and smart filters, views,
 * queues, custom values, ratios and time series. The package is NonNullByDefault, so only
 * getDescription may return null. A definition without items of some kind is expected to return an
 * empty list rather than null.
 */
public interface RichFilterDef extends Named, WithId {
    /**
     * The human readable name of the filter.
     *
     * @return The filter's display name.
     */
    @Override
    String getName();

    /**
     * A short description of the filter.
     * <p>
     * This field is optional.
     *
     * @return The filter description.
     */
    @Nullable
    String getDescription();

    /**
     * A unique identifier for the filter, which is different from the JIRA filter ID.
     *
     * @return The filter's ID
     */
    @Override
    Long getId();

    /**
     * The JIRA ID that this Rich Filter uses when performing the search.
     *
     * @return The JIRA filter ID.
     */
    Long getJiraFilterId();

    /**
     * Users that have an admin level of access to a Rich Filter.
     *
     * @return The set of users with an admin access level.
     */
    Set<? extends AdminUserDef> getAdmins();

    /**
     * The last date the filter was used.
     *
     * @return The date the filter was last used.
     */
    Long getLastUsedDate();

    /**
     * @return list of statically defined filters for the Rich Filter.
     */
    List<? extends StaticFilterDef> getStaticFilters();

    /**
     * @return list of dynamically defined filters for the Rich Filter.
     */
    List<? extends DynamicFilterDef> getDynamicFilters();

    /**
     * @return list of smart filters for the Rich Filter.
     */
    List<? extends SmartFilterDef> getSmartFilters();

    /**
     * @return the view definitions related to the Rich Filter.
     */
    List<? extends RichViewDef> getRichViews();

    /**
     * @return the queue definitions related to the Rich Filter.
     */
    List<? extends RichQueueDef> getRichQueues();


    /**
     * @return the list of custom values associated with this rich filter
     */
    List<? extends CustomValueDef> getCustomValues();

    /**
     * @return the list of custom value ratios associated with this rich filter
     */
    List<? extends CustomRatioDef> getCustomRatios();

    /**
     * @return the list of time series definitions associated with this rich filter
     */
    List<? extends TimeSeriesDef> getTimeSeries();

    /**
     * The advanced options of the filter, such as the inclusive quick filter mode.
     */
    RichFilterAdvancedOptions getAdvancedOptions();
}
