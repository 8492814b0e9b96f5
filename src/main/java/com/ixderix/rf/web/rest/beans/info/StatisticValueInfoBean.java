/*
 * Describes a statistic value option for a REST response. Its display name and sort name are
 * resolved against the request context once, at creation. The getters read the key, source, value
 * type, total type and aggregate flag from the wrapped option at serialization time, with key and
 * displayName written first. OPTIONS_COMPARATOR groups by source, then by sort name, then by SLA
 * type or by value type and aggregation, and finally falls back to NAME_COMPARATOR.
 */
package com.ixderix.rf.web.rest.beans.info;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.StatValOpt;
import com.ixderix.rf.stats.vals.sla.SlaType;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.cmp.CaseInsensitiveFirstComparator;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Comparator;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

@JsonPropertyOrder({"key", "displayName"})
@com.fasterxml.jackson.annotation.JsonPropertyOrder({"key", "displayName"})
public final class StatisticValueInfoBean extends ReflectionToString {
    @JsonIgnore @com.fasterxml.jackson.annotation.JsonIgnore protected final StatValOpt statVal;
    // Used only for ordering, and never written to the JSON.
    @JsonIgnore @com.fasterxml.jackson.annotation.JsonIgnore protected final String sortName;

    @JsonIgnore @com.fasterxml.jackson.annotation.JsonIgnore protected final String displayName;

    public static final Comparator<StatisticValueInfoBean> NAME_COMPARATOR = Comparator
            .comparing(StatisticValueInfoBean::getDisplayName, CaseInsensitiveFirstComparator.NON_NULL)
            .thenComparing(bean -> bean.getKey().keyString());

    public static final Comparator<StatisticValueInfoBean> OPTIONS_COMPARATOR = (o1, o2) -> {
        int sourceCmp = o1.getSource().compareTo(o2.getSource());
        if (sourceCmp != 0) return sourceCmp;

        // Plain String.compareTo is case-sensitive and ordinal, so "B" (66) sorts before "a" (97).
        int srcNameCmp = o1.sortName.compareTo(o2.sortName);
        if (srcNameCmp != 0) return srcNameCmp;

        // Both sources are equal here, so checking o1 picks the branch for both beans.
        if (o1.getSource() == ValueSource.SLA_FIELD) {
            SlaType aSla = o1.statVal.getSlaType();
            SlaType bSla = o2.statVal.getSlaType();
            // Null SLA types come first; the others follow SlaType declaration order.
            int slaTypeCmp = Comparator.<SlaType>nullsFirst(Enum::compareTo).compare(aSla, bSla);
            if (slaTypeCmp != 0) return slaTypeCmp;
        } else {
            int valueTypeCmp = o1.getValueType().compareTo(o2.getValueType());
            if (valueTypeCmp != 0) return valueTypeCmp;
            // Either true or null
            int aggCmp = Utils.compareNullFirst(o1.isAggregate(), o2.isAggregate());
            if (aggCmp != 0) return aggCmp;
        }

        return NAME_COMPARATOR.compare(o1, o2);
    };

    // The sourceName argument becomes sortName, the key that the options ordering uses right after
    // source.
    private StatisticValueInfoBean(StatValOpt statVal, String displayName, String sourceName) {
        this.statVal = statVal;
        this.displayName = displayName;
        this.sortName = sourceName;
    }

    public static StatisticValueInfoBean of(StatValOpt statVal, RequestCtx ctx) {
        // Both names are resolved here, so the bean needs no request context afterwards.
        return new StatisticValueInfoBean(statVal, statVal.getDisplayName().get(ctx), statVal.getSortName().get(ctx));
    }

    @JsonProperty("key") @com.fasterxml.jackson.annotation.JsonProperty("key") public StatValKey getKey() {
        return statVal.getKey();
    }

    @JsonProperty("displayName") @com.fasterxml.jackson.annotation.JsonProperty("displayName") public String getDisplayName() {
        return displayName;
    }

    @JsonProperty("source") @com.fasterxml.jackson.annotation.JsonProperty("source") public ValueSource getSource() {
        return statVal.getValueSource();
    }

    @JsonProperty("valueType") @com.fasterxml.jackson.annotation.JsonProperty("valueType") public ValueType getValueType() {
        return statVal.getValueType();
    }

    @JsonProperty("totalType") @com.fasterxml.jackson.annotation.JsonProperty("totalType") public TotalType getTotalType() {
        return statVal.getTotalType();
    }

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @Nullable
    @JsonProperty("aggregated")
    @com.fasterxml.jackson.annotation.JsonProperty("aggregated")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public final Boolean isAggregate() {
        // Non-sigma values give null rather than false, so both Jackson versions leave the
        // aggregated property out of the output.
        if (statVal.isSigma()) {
            return true;
        } else {
            return null; // Not included
        }
    }
}
