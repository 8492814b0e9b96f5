/*
 * Wraps a series value option as a JSON description for a REST response. The display name is
 * resolved once against the request context. The wrapped option stays hidden from JSON, and
 * getters read the key, source, axis type and aggregate flag from it each time the bean is
 * serialized. Two comparators order lists of these beans: one by name, and one that groups by
 * source, then by SLA type or axis type, before falling back to the name order.
 */
package com.ixderix.rf.web.rest.beans.info;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.series.AxisType;
import com.ixderix.rf.stats.series.SeriesValOpt;
import com.ixderix.rf.stats.series.SeriesValueKey;
import com.ixderix.rf.stats.vals.sla.SlaType;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.cmp.CaseInsensitiveFirstComparator;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Comparator;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class SeriesValueInfoBean extends ReflectionToString {
    @JsonIgnore @com.fasterxml.jackson.annotation.JsonIgnore protected final SeriesValOpt seriesVal;

    @JsonProperty("displayName") @com.fasterxml.jackson.annotation.JsonProperty("displayName") public final String displayName;

    /**
     * Orders by display name using CaseInsensitiveFirstComparator.NON_NULL, then by key string, so
     * entries that share a display name still get a deterministic order.
     */
    public static final Comparator<SeriesValueInfoBean> NAME_COMPARATOR = (o1, o2) -> {
        int nameCmp = CaseInsensitiveFirstComparator.NON_NULL.compare(o1.displayName, o2.displayName);
        if (nameCmp != 0) return nameCmp;
        return o1.getKey().keyString.compareTo(o2.getKey().keyString);
    };

    public static final Comparator<SeriesValueInfoBean> OPTIONS_COMPARATOR = (o1, o2) -> {
        int sourceCmp = o1.getSource().compareTo(o2.getSource());
        if (sourceCmp != 0) return sourceCmp;

        // Reaching this point means both sources compared equal, so testing o1 alone decides the
        // branch for both beans.
        if (o1.getSource() == ValueSource.SLA_FIELD) {
            SlaType aSla = o1.seriesVal.getSlaType();
            SlaType bSla = o2.seriesVal.getSlaType();
            // Values whose SLA type is null sort before those that have one; the rest follow
            // SlaType declaration order.
            int slaTypeCmp = Comparator.<SlaType>nullsFirst(Enum::compareTo).compare(aSla, bSla);
            if (slaTypeCmp != 0) return slaTypeCmp;
        } else {
            int axisTypeCmp = o1.getAxisType().compareTo(o2.getAxisType());
            if (axisTypeCmp != 0) return axisTypeCmp;
            // Either true or null
            int aggCmp = Utils.compareNullFirst(o1.isAggregate(), o2.isAggregate());
            if (aggCmp != 0) return aggCmp;
        }

        return NAME_COMPARATOR.compare(o1, o2);
    };

    /**
     * Private so that beans are built only through of, which resolves the name.
     */
    private SeriesValueInfoBean(SeriesValOpt seriesValue, String displayName) {
        this.seriesVal = seriesValue;
        this.displayName = displayName;
    }

    /**
     * Resolving the name here fixes it for the bean's lifetime, so the getters never need the
     * request context.
     */
    public static SeriesValueInfoBean of(SeriesValOpt seriesValue, RequestCtx ctx) {
        String displayName = seriesValue.getDisplayName().get(ctx);

        return new SeriesValueInfoBean(seriesValue, displayName);
    }

    @JsonProperty("key") @com.fasterxml.jackson.annotation.JsonProperty("key") public SeriesValueKey getKey() {
        return seriesVal.getKey();
    }

    @JsonProperty("source") @com.fasterxml.jackson.annotation.JsonProperty("source") public ValueSource getSource() {
        return seriesVal.getStatValSource();
    }

    @JsonProperty("axisType") @com.fasterxml.jackson.annotation.JsonProperty("axisType") public AxisType getAxisType() {
        return seriesVal.getAxisType();
    }

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @Nullable
    @JsonProperty("aggregated")
    @com.fasterxml.jackson.annotation.JsonProperty("aggregated")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public final Boolean isAggregate() {
        // A false result is turned into null so the NON_NULL settings of both Jackson versions
        // drop the aggregated property instead of writing false.
        if (seriesVal.isSigma()) {
            return true;
        } else {
            return null; // Not included
        }
    }
}
