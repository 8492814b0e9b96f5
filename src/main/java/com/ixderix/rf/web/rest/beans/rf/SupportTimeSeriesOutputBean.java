/*
 * Adds diagnostic module details to a copied time series bean for two custom fields, the series
 * field and the value field. For each field it records the type's descriptor and the searcher's
 * descriptor through SupportFieldInfo. Every one of the four values is null when its field, type
 * or searcher, or descriptor is missing.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.util.rest.RequestCtx;

import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

public class SupportTimeSeriesOutputBean extends TimeSeriesOutputBean
{

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public final @Nullable SupportFieldInfo seriesFieldInfo;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public final @Nullable SupportFieldInfo seriesFieldSearcher;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public final @Nullable SupportFieldInfo valueFieldInfo;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public final @Nullable SupportFieldInfo valueFieldSearcher;

    /**
     * super(src) copies the base series data first. The four lookups are independent, so a null
     * seriesField still allows valueField details to be filled.
     */
    public SupportTimeSeriesOutputBean(TimeSeriesOutputBean src, @Nullable CustomField seriesField,
                                       @Nullable CustomField valueField,
                                       RequestCtx ctx)
    {
        super(src);
        this.seriesFieldInfo = SupportFieldInfo.getFieldInfos(seriesField, ctx);
        this.seriesFieldSearcher = SupportFieldInfo.getSearcherInfos(seriesField, ctx);
        this.valueFieldInfo = SupportFieldInfo.getFieldInfos(valueField, ctx);
        this.valueFieldSearcher = SupportFieldInfo.getSearcherInfos(valueField, ctx);
    }

}
