/*
 * Assembles the read-only JSON view of a rich filter definition. The constructor copies id, name
 * and description from the RichFilterDef and takes already-built beans for the linked Jira filter,
 * the administrators and each kind of child element. It stores them as public final fields that
 * Jackson writes under fixed keys. The linked Jira filter arrives either as a full bean or as a
 * bare id, and advanced options appear only when they differ from their defaults.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.RichFilterAdvancedOptions;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public final class RichFilterOutputBean extends ReflectionToString {

    @JsonProperty("id")
    @com.fasterxml.jackson.annotation.JsonProperty("id")
    public final Long id;

    @JsonProperty("name")
    @com.fasterxml.jackson.annotation.JsonProperty("name")
    public final String name;

    @JsonProperty("description")
    @com.fasterxml.jackson.annotation.JsonProperty("description")
    public final @Nullable String description;

    /**
     * Omitted from the output when null under both Jackson versions, so a response carries
     * jiraFilter, jiraFilterId, or neither.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("jiraFilter")
    @com.fasterxml.jackson.annotation.JsonProperty("jiraFilter")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public final @Nullable JiraFilterOutputBean jiraFilter;

    /**
     * Alternative to jiraFilter that carries only the id, and like it is dropped when null.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("jiraFilterId")
    @com.fasterxml.jackson.annotation.JsonProperty("jiraFilterId")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public final @Nullable Long jiraFilterId;

    /**
     * Mirrors the canEditRichFilter argument and is written as 'configurable'.
     */
    @JsonProperty("configurable")
    @com.fasterxml.jackson.annotation.JsonProperty("configurable")
    public final boolean configurable;

    /**
     * Serialized under 'admins'. This array and the ones below are stored as given, not copied, so
     * later changes by the caller show up in the output.
     */
    @JsonProperty("admins")
    @com.fasterxml.jackson.annotation.JsonProperty("admins")
    public final UserOutputBean[] administrators;

    @JsonProperty("staticFilters")
    @com.fasterxml.jackson.annotation.JsonProperty("staticFilters")
    public final StaticFilterOutputBean[] staticFilters;

    @JsonProperty("dynamicFilters")
    @com.fasterxml.jackson.annotation.JsonProperty("dynamicFilters")
    public final DynamicFilterOutputBean[] dynamicFilters;

    @JsonProperty("smartFilters")
    @com.fasterxml.jackson.annotation.JsonProperty("smartFilters")
    public final SmartFilterOutputBean[] smartFilters;

    @JsonProperty("richViews")
    @com.fasterxml.jackson.annotation.JsonProperty("richViews")
    public final RichViewOutputBean[] richViews;

    @JsonProperty("richQueues")
    @com.fasterxml.jackson.annotation.JsonProperty("richQueues")
    public final RichQueueOutputBean[] richQueues;

    @JsonProperty("customValues")
    @com.fasterxml.jackson.annotation.JsonProperty("customValues")
    public final CustomValueOutputBean[] customValues;

    @JsonProperty("customRatios")
    @com.fasterxml.jackson.annotation.JsonProperty("customRatios")
    public final CustomRatioOutputBean[] customRatios;

    @JsonProperty("timeSeries")
    @com.fasterxml.jackson.annotation.JsonProperty("timeSeries")
    public final TimeSeriesOutputBean[] timeSeries;

    /**
     * Null whenever the filter's options hold only defaults, so clients see advancedOptions only
     * for customized filters.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    @JsonProperty("advancedOptions")
    @com.fasterxml.jackson.annotation.JsonProperty("advancedOptions")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public final @Nullable RichFilterAdvancedOptions advancedOptions;

    public RichFilterOutputBean(
        final RichFilterDef filter,
        final @Nullable JiraFilterOutputBean jiraFilter,
        final @Nullable Long jiraFilterId,
        final boolean canEditRichFilter,
        final UserOutputBean[] administrators,
        final StaticFilterOutputBean[] staticFilters,
        final DynamicFilterOutputBean[] dynamicFilters,
        final SmartFilterOutputBean[] smartFilters,
        final RichViewOutputBean[] richViews,
        final RichQueueOutputBean[] richQueues,
        final CustomValueOutputBean[] customValues,
        final CustomRatioOutputBean[] customRatios,
        final TimeSeriesOutputBean[] timeSeries
    ) {
        // At most one of jiraFilter and jiraFilterId may be non-null, and a given id must equal
        // the definition's own Jira filter id. These checks run only when assertions are enabled,
        // so otherwise bad input passes through unchecked.
        assert (null == jiraFilter) || (null == jiraFilterId);
        assert (null == jiraFilterId) || (jiraFilterId.equals(filter.getJiraFilterId()));
        this.id = filter.getId();
        this.name = filter.getName();
        this.description = filter.getDescription();
        this.configurable = canEditRichFilter;
        this.jiraFilter = jiraFilter;
        this.jiraFilterId = jiraFilterId;
        this.administrators = administrators;
        this.staticFilters = staticFilters;
        this.dynamicFilters = dynamicFilters;
        this.smartFilters = smartFilters;
        this.richViews = richViews;
        this.richQueues = richQueues;
        this.customValues = customValues;
        this.customRatios = customRatios;
        this.timeSeries = timeSeries;
        final RichFilterAdvancedOptions options = filter.getAdvancedOptions();
        // Setting default-only options to null is what lets the inclusion annotations drop the key
        // from the output.
        if (options.hasDefaultsOnly()) {
            this.advancedOptions = null;
        } else {
            this.advancedOptions = options;
        }
    }

}
