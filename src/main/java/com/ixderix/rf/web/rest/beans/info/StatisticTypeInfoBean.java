/*
 * Describes a statistic type for a REST response with its key, source and resolved display name.
 * Date statistics also get a date flag and a date search type key. The factory decides whether a
 * type is a date statistic by checking for DateStatType. The constructor turns absent date data
 * into nulls so Jackson omits them. Two comparators sort these beans, either by name or by source
 * and then name.
 */
package com.ixderix.rf.web.rest.beans.info;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.filters.date.DateSearchType;
import com.ixderix.rf.stats.type.DateStatType;
import com.ixderix.rf.stats.type.StatType;
import com.ixderix.rf.stats.type.StatTypeKey;
import com.ixderix.rf.stats.type.StatTypeSource;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.cmp.CaseInsensitiveFirstComparator;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Comparator;
import java.util.Optional;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class StatisticTypeInfoBean extends ReflectionToString {
    @JsonProperty("key") @com.fasterxml.jackson.annotation.JsonProperty("key") public final StatTypeKey key;
    @JsonProperty("source") @com.fasterxml.jackson.annotation.JsonProperty("source") public final StatTypeSource source;
    @JsonProperty("displayName") @com.fasterxml.jackson.annotation.JsonProperty("displayName") public final String displayName;

    /**
     * Holds true or null, never false, so NON_NULL inclusion drops it for types that are not date
     * statistics.
     */
    @Nullable
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonProperty("date")
    @com.fasterxml.jackson.annotation.JsonProperty("date") @JsonInclude(JsonInclude.Include.NON_NULL) public final Boolean isDateStatistic;

    /**
     * Holds the key of the DateSearchType, or null when there is none, which also keeps it out of
     * the JSON.
     */
    @Nullable
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonProperty("dateType")
    @com.fasterxml.jackson.annotation.JsonProperty("dateType") @JsonInclude(JsonInclude.Include.NON_NULL) public final String dateType;

    /**
     * Ties on display name fall back to the key string, giving a stable order.
     */
    public static final Comparator<StatisticTypeInfoBean> NAME_COMPARATOR = Comparator
            .comparing(StatisticTypeInfoBean::getDisplayName, CaseInsensitiveFirstComparator.NON_NULL)
            .thenComparing(typeInfo -> typeInfo.key.keyString());

    /**
     * Groups by source first; within one source the name ordering applies.
     */
    public static final Comparator<StatisticTypeInfoBean> OPTIONS_COMPARATOR = (o1, o2) -> {
        int sourceCmp = o1.source.compareTo(o2.source);
        if (sourceCmp != 0) return sourceCmp;
        return NAME_COMPARATOR.compare(o1, o2);
    };

    private StatisticTypeInfoBean(StatTypeKey statMapperKey, String displayName, StatTypeSource source,
            boolean isDateStatistic, @Nullable DateSearchType dateType) {
        this.key = statMapperKey;
        this.displayName = displayName;
        this.source = source;
        this.isDateStatistic = isDateStatistic ? true : null;
        this.dateType = Optional.ofNullable(dateType).map(DateSearchType::getKey).orElse(null);
    }

    public static StatisticTypeInfoBean of(StatType statType, RequestCtx ctx) {
        // The instanceof test appears twice so the cast runs only for a DateStatType; other types
        // pass false and null.
        return new StatisticTypeInfoBean(statType.getKey(), statType.getDisplayName().get(ctx),
                statType.getStatTypeSource(), statType instanceof DateStatType,
                statType instanceof DateStatType ? ((DateStatType) statType).getDateSearchType() : null);
    }

    public String getDisplayName() {
        return displayName;
    }

}
