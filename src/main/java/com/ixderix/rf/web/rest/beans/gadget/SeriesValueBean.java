/*
 * A snapshot of one chart series value for JSON. The factory copies the key and axis type from the
 * series value and resolves its display name for the request context. The output therefore holds
 * ready-to-show text rather than something still to be resolved.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.ixderix.rf.stats.series.AxisType;
import com.ixderix.rf.stats.series.SeriesValue;
import com.ixderix.rf.stats.series.SeriesValueKey;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import org.codehaus.jackson.annotate.JsonProperty;

public class SeriesValueBean extends ReflectionToString {
    @JsonProperty(value = "key")
    @com.fasterxml.jackson.annotation.JsonProperty(value = "key")
    public final SeriesValueKey key;

    @JsonProperty(value = "displayName")
    @com.fasterxml.jackson.annotation.JsonProperty(value = "displayName")
    public final String displayName;

    @JsonProperty(value = "type")
    @com.fasterxml.jackson.annotation.JsonProperty(value = "type")
    public final AxisType type;

    private SeriesValueBean(final SeriesValueKey key, final String displayName, final AxisType type) {
        super();
        this.key = key;
        this.displayName = displayName;
        this.type = type;
    }

    public static SeriesValueBean of(final SeriesValue seriesValue, final RequestCtx ctx) {
        final SeriesValueKey key = seriesValue.getKey();
        // The display name is resolved through get(ctx), so the same series value can give
        // different text for different request contexts.
        final String displayName = seriesValue.getDisplayName().get(ctx);
        final AxisType type = seriesValue.getAxisType();
        return new SeriesValueBean(key, displayName, type);
    }
}
