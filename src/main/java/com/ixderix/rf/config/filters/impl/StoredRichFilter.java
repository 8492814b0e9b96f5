/*
 * Immutable stored form of a rich filter, built by either Jackson generation through the annotated
 * constructor, whose parameters bind to JSON properties of the same names. That constructor passes
 * the admin set and every child list through the Immutable helpers; the shorter constructor feeds
 * it the values for a brand-new filter. Every getter returns the stored value unchanged, except
 * getId, which fails while no id exists.
 */
package com.ixderix.rf.config.filters.impl;

import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.config.filters.RichFilterAdvancedOptions;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

public class StoredRichFilter extends ReflectionToString implements RichFilterDef {
    /**
     * Nullable because a filter built before it has an id carries null here; getId turns that case
     * into an exception instead of returning null.
     */
    private final @Nullable Long id;
    private final String name;
    private final @Nullable String description;
    private final Long jiraFilterId;
    private final Set<StoredAdminUser> admins;
    /**
     * Nullable when no use has been recorded; getLastUsedDate returns the value unchanged, so
     * callers of that getter can receive null.
     */
    private final @Nullable Long lastUsedDate;
    private final List<StoredStaticFilter> staticFilters;
    private final List<StoredDynamicFilter> dynamicFilters;
    private final List<StoredSmartFilter> smartFilters;
    private final List<StoredRichView> richViews;
    private final List<StoredRichQueue> richQueues;
    private final List<StoredCustomValue> customValues;
    private final List<StoredCustomRatio> customRatios;
    private final List<StoredTimeSeries> timeSeries;
    /**
     * Taken as passed in; a new filter from the short constructor gets
     * RichFilterAdvancedOptions.DEFAULTS.
     */
    private final RichFilterAdvancedOptions advancedOptions;

    /**
     * Both codehaus and fasterxml annotations sit on the constructor and on each parameter, so
     * either Jackson generation can build the object from the same JSON property names.
     */
    @JsonCreator
    @com.fasterxml.jackson.annotation.JsonCreator
    public StoredRichFilter(
            @JsonProperty("id") @com.fasterxml.jackson.annotation.JsonProperty("id") Long id,
            @JsonProperty("name") @com.fasterxml.jackson.annotation.JsonProperty("name") String name,
            @JsonProperty("description") @com.fasterxml.jackson.annotation.JsonProperty("description") @Nullable String description,
            @JsonProperty("jiraFilterId") @com.fasterxml.jackson.annotation.JsonProperty("jiraFilterId") Long jiraFilterId,
            @JsonProperty("admins") @com.fasterxml.jackson.annotation.JsonProperty("admins") Set<StoredAdminUser> admins,
            @JsonProperty("lastUsedDate") @com.fasterxml.jackson.annotation.JsonProperty("lastUsedDate") @Nullable Long lastUsedDate,
            @JsonProperty("staticFilters") @com.fasterxml.jackson.annotation.JsonProperty("staticFilters") List<StoredStaticFilter> staticFilters,
            @JsonProperty("dynamicFilters") @com.fasterxml.jackson.annotation.JsonProperty("dynamicFilters") List<StoredDynamicFilter> dynamicFilters,
            @JsonProperty("smartFilters") @com.fasterxml.jackson.annotation.JsonProperty("smartFilters") List<StoredSmartFilter> smartFilters,
            @JsonProperty("richViews") @com.fasterxml.jackson.annotation.JsonProperty("richViews") List<StoredRichView> richViews,
            @JsonProperty("richQueues") @com.fasterxml.jackson.annotation.JsonProperty("richQueues") List<StoredRichQueue> richQueues,
            @JsonProperty("customValues") @com.fasterxml.jackson.annotation.JsonProperty("customValues") List<StoredCustomValue> customValues,
            @JsonProperty("customRatios") @com.fasterxml.jackson.annotation.JsonProperty("customRatios") @Nullable List<StoredCustomRatio> customRatios,
            @JsonProperty("timeSeries") @com.fasterxml.jackson.annotation.JsonProperty("timeSeries") List<StoredTimeSeries> timeSeries,
            @JsonProperty("advancedOptions") @com.fasterxml.jackson.annotation.JsonProperty("advancedOptions") RichFilterAdvancedOptions advancedOptions
    ) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.jiraFilterId = jiraFilterId;
        // The admin set and all of the lists go through the Immutable helpers; custom ratios,
        // absent from older data, become an empty list. The remaining values are stored as passed
        // in.
        this.admins = Immutable.immutableSetCopy(admins);
        this.lastUsedDate = lastUsedDate;
        this.staticFilters = Immutable.immutableListCopy(staticFilters);
        this.dynamicFilters = Immutable.immutableListCopy(dynamicFilters);
        this.smartFilters = Immutable.immutableListCopy(smartFilters);
        this.richViews = Immutable.immutableListCopy(richViews);
        this.richQueues = Immutable.immutableListCopy(richQueues);
        this.customValues = Immutable.immutableListCopy(customValues);
        // Collections.emptyList is itself unmodifiable, so the null case matches the unmodifiable
        // lists that the other fields hold.
        this.customRatios = null == customRatios ? Collections.emptyList() : Immutable.immutableListCopy(customRatios);
        this.timeSeries = Immutable.immutableListCopy(timeSeries);
        this.advancedOptions = advancedOptions;
    }

    /**
     * Starts a new filter: the creator's key becomes the one admin, all eight child lists start
     * empty, and advanced options take the defaults. The creator must be non-null because getKey
     * is called on it. Passing a null id leaves getId throwing until an instance with an id is
     * built.
     */
    public StoredRichFilter(Long id, String name, @Nullable String description, Long jiraFilterId, ApplicationUser creator,
                            @Nullable Long lastUsedDate) {
        // The singleton admin set still goes through immutableSetCopy in the main constructor,
        // like a set read from JSON.
        this(id, name, description, jiraFilterId, Collections.singleton(new StoredAdminUser(creator.getKey())),
                lastUsedDate, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), RichFilterAdvancedOptions.DEFAULTS);
    }

    @Override
    public Long getId() {
        // Throwing here, rather than returning null, makes any caller that needs the id of a
        // filter that has none fail at once with "No ID yet".
        if (null != id) {
            return id;
        }
        throw new IllegalStateException("No ID yet");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public @Nullable String getDescription() {
        return description;
    }

    @Override
    public Long getJiraFilterId() {
        return jiraFilterId;
    }

    @Override
    public Set<StoredAdminUser> getAdmins() {
        return admins;
    }

    @Override
    public Long getLastUsedDate() {
        return lastUsedDate;
    }

    @Override
    public List<StoredStaticFilter> getStaticFilters() {
        return staticFilters;
    }

    @Override
    public List<StoredDynamicFilter> getDynamicFilters() {
        return dynamicFilters;
    }

    @Override
    public List<StoredSmartFilter> getSmartFilters() {
        return smartFilters;
    }

    @Override
    public List<StoredRichView> getRichViews() {
        return richViews;
    }

    @Override
    public List<StoredRichQueue> getRichQueues() {
        return richQueues;
    }

    @Override
    public List<StoredCustomValue> getCustomValues() {
        return customValues;
    }

    @Override
    public List<StoredCustomRatio> getCustomRatios() {
        return customRatios;
    }

    @Override
    public List<StoredTimeSeries> getTimeSeries() {
        return timeSeries;
    }

    @Override
    public RichFilterAdvancedOptions getAdvancedOptions() {
        return advancedOptions;
    }
}
