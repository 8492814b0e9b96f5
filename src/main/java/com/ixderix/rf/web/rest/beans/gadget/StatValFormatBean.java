/*
 * Immutable description of how a statistic value is displayed: a type string plus optional
 * decimal, grouping, time-tracking and ratio settings. Instances come from the public constants,
 * the timeTracking and decimal factories, or the one-argument constructor. The with methods adjust
 * them by returning new copies instead of changing the receiver. Null settings are left out of the
 * JSON by both Jackson annotation sets.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.stats.vals.display.DisplayKey;
import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class StatValFormatBean extends ReflectionToString {

    /**
     * Format kind, always present. Values used here include "integer", "decimal", "duration",
     * "time-tracking", "rating", "percentage" and "sla-duration".
     */
    @JsonProperty("type") @com.fasterxml.jackson.annotation.JsonProperty("type")
    public final String type;

    /**
     * Minimum decimal places. Null means unset and omitted from the JSON.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonProperty("minDec") @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @com.fasterxml.jackson.annotation.JsonProperty("minDec")
    public final @Nullable Integer minDec;

    /**
     * Maximum decimal places, paired with minDec.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonProperty("maxDec") @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @com.fasterxml.jackson.annotation.JsonProperty("maxDec")
    public final @Nullable Integer maxDec;

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonProperty("groupingSeparator") @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @com.fasterxml.jackson.annotation.JsonProperty("groupingSeparator")
    public final @Nullable Boolean groupingSeparator;

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonProperty("timeTrackingFormat") @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @com.fasterxml.jackson.annotation.JsonProperty("timeTrackingFormat")
    public final @Nullable String timeTrackingFormat;

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonProperty("ratioFormat") @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @com.fasterxml.jackson.annotation.JsonProperty("ratioFormat")
    public final @Nullable String ratioFormat;

    /**
     * Private full constructor. Public creation goes through the one-argument constructor, the
     * constants and the factories.
     */
    private StatValFormatBean(String type, @Nullable Integer minDec, @Nullable Integer maxDec,
            @Nullable Boolean groupingSeparator, @Nullable String timeTrackingFormat, @Nullable String ratioFormat) {
        super();
        this.type = type;
        this.minDec = minDec;
        this.maxDec = maxDec;
        this.groupingSeparator = groupingSeparator;
        this.timeTrackingFormat = timeTrackingFormat;
        this.ratioFormat = ratioFormat;
    }

    /**
     * Type only, with every optional setting null.
     */
    public StatValFormatBean(String type) {
        this(type, null, null, null, null, null);
    }

    /**
     * Sets both bounds to the same count: withDecimals(2) gives minDec 2 and maxDec 2, and null
     * clears both. The other settings are copied across.
     */
    public StatValFormatBean withDecimals(@Nullable Integer dec) {
        return new StatValFormatBean(this.type, dec, dec, this.groupingSeparator, this.timeTrackingFormat,
                this.ratioFormat);
    }

    /**
     * Keeps the type, decimals, grouping and time-tracking settings, and replaces only
     * ratioFormat.
     */
    public StatValFormatBean withRatioFormat(String ratioFormat) {
        return new StatValFormatBean(this.type, minDec, maxDec, this.groupingSeparator, this.timeTrackingFormat,
                ratioFormat);
    }

    /**
     * Both decimal bounds are fixed at 0.
     */
    public static final StatValFormatBean INTEGER = new StatValFormatBean("integer", 0, 0, null, null, null);

    /**
     * Calls the static factory below from a field initializer, which works because methods do not
     * depend on field initialization order.
     */
    public static final StatValFormatBean DEFAULT_TIME_TRACKING = StatValFormatBean
            .timeTracking(DisplayKey.DEFAULT.keyString);

    /**
     * Stores "days" in timeTrackingFormat and leaves all other options null.
     */
    public static final StatValFormatBean DURATION = new StatValFormatBean("duration", null, null, null, "days", null);

    public static final StatValFormatBean SLA_DURATION = new StatValFormatBean("sla-duration");

    /**
     * Uses the "integer" type with ratioFormat "percentage". This is distinct from PERCENTAGE,
     * whose type is "percentage" and which has no options.
     */
    public static final StatValFormatBean SLA_PERCENTAGE = new StatValFormatBean("integer", null, null, null, null,
            "percentage");

    public static final StatValFormatBean RATING = new StatValFormatBean("rating");

    public static final StatValFormatBean PERCENTAGE = new StatValFormatBean("percentage");

    /**
     * Only timeTrackingFormat is set alongside the "time-tracking" type.
     */
    public static StatValFormatBean timeTracking(String format) {
        return new StatValFormatBean("time-tracking", null, null, null, format, null);
    }

    /**
     * separateGroups is stored as groupingSeparator. Any of the three arguments may be null, which
     * omits that setting from the JSON.
     */
    public static StatValFormatBean decimal(@Nullable Integer minDec, @Nullable Integer maxDec,
            @Nullable Boolean separateGroups) {
        return new StatValFormatBean("decimal", minDec, maxDec, separateGroups, null, null);
    }

}
