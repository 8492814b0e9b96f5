/*
 * Describes a chart axis whose points are time series over time intervals and a display type, both
 * handed to AbstractDateStatAxis. getBoundingClause merges all series into one query bound by
 * grouping them by date mapper and joining each mapper's date range with that group's series
 * filters. The three name getters pick labels for the series, value and time axes. Each label
 * getter first looks for one shared trait through Utils.unique() and falls back to a generic label
 * when that yields nothing. The series list is copied into an immutable list at construction and
 * is not changed afterwards.
 */
package com.ixderix.rf.stats.series;

import com.google.common.collect.ImmutableList;
import com.ixderix.rf.config.filters.series.TimeSeries;
import com.ixderix.rf.query.BoundingClause;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.SeriesFilterClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.axis.AbstractDateStatAxis;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.TimeIntervals;
import com.ixderix.rf.stats.vals.StatValVisitor;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public final class TimeSeriesAxis extends AbstractDateStatAxis {
    private static final Msg ISSUES_AXIS_LABEL = Msg.of("common.concepts.issues");
    private static final Msg SLA_PERCENT_AXIS_LABEL = Msg.of("com.ixderix.qrf.time-series-chart.value.axis.label.percentage.sla-success");
    private static final Msg MULTI_VALUE_AXIS_LABEL = Msg.of("com.ixderix.qrf.time-series-chart.value.axis.label.multiple");
    private static final Msg MULTI_MAPPER_TIME_AXIS_LABEL = Msg.of("com.ixderix.qrf.time-series-chart.series.axis.label");

    private final Msg axisName;
    private final ImmutableList<TimeSeries> timeSeries;

    public TimeSeriesAxis(TimeIntervals intervals, List<? extends TimeSeries> timeSeries, ChartDisplayType displayType,
            Msg axisName) {
        super(intervals, displayType);

        this.axisName = axisName;

        // The non-empty check only runs when the JVM has assertions enabled.
        assert !timeSeries.isEmpty();
        this.timeSeries = Immutable.immutableListCopy(timeSeries);
    }

    public TimeSeriesAxis(TimeIntervals intervals, List<? extends TimeSeries> timeSeries, ChartDisplayType displayType) {
        // Defaults the axis name to the series-axis message.
        this(intervals, timeSeries, displayType, Msg.of("com.ixderix.qrf.time-series-chart.series.axis.name"));
    }

    public ImmutableList<TimeSeries> getTimeSeries() {
        return this.timeSeries;
    }

    @Override
    public BoundingClause getBoundingClause() {
        TimeIntervals intervals = getIntervals();
        ChartDisplayType displayType = getDisplayType();
        // Groups series by their optional date mapper, keeping first-seen order through
        // LinkedHashMap and collecting each group's series filters; e.g. series A(created, f1),
        // B(created, f2), C(no mapper, f3) give {created: [f1, f2], empty: [f3]}.
        LinkedHashMap<Optional<DateMapper>, List<SeriesFilterClause>> groups = timeSeries
                .stream().collect(Collectors.groupingBy(p -> p.optDateMapper(), LinkedHashMap::new,
                        Collectors.mapping(TimeSeries::getSeriesFilter, Collectors.toList())));

        List<BoundingClause> bounds = groups.entrySet().stream().map(entry -> {
            // Series without a date mapper contribute no bound: the null returned here is dropped
            // by the nonNull filter below, so C's f3 in the example is ignored.
            DateMapper mapper = entry.getKey().orElse(null);
            if (null == mapper) {
                return null;
            }
            List<SeriesFilterClause> filters = entry.getValue();
            BoundingClause bound = mapper.getBoundingClause(intervals, displayType);

            SplitClauseUnion filter = QueryHelper.union(filters);
            // A group whose filter union is empty is bounded by the mapper's date range alone;
            // otherwise the range is intersected with the union, e.g. the created range
            // intersected with the union of f1 and f2.
            if (filter.isEmpty()) {
                return bound;
            }
            return new BoundingClause(QueryHelper.intersection(bound, filter));
        }).filter(Objects::nonNull).map(Utils::nn).collect(Collectors.toList());

        // The result is the union of every mapper group's bound, built with QueryHelper.union.
        return new BoundingClause(QueryHelper.union(bounds));
    }

    @Override
    public Msg getAxisName() {
        return this.axisName;
    }

    public Msg getValuesAxisName() {
        // Resolves the label in tiers. The first tier uses a unique statistic value: hit counts
        // give the issues label, and other values give their own name. An SLA field value maps to
        // null, which Optional.map turns into empty, so the next tier runs. The second tier uses a
        // unique series value's display name. The last tier uses the unique axis type's label, or
        // the multi-value label when there is none.
        return timeSeries.stream().map(TimeSeries::getStatVal).collect(Utils.unique())
                .map(StatValVisitor.<Msg>mapper(m -> m
                        .hitCount(nonnull -> ISSUES_AXIS_LABEL)
                        .slaField(sv -> (Msg) null)
                        .other(StatisticValue::getName)))
                .orElseGet(() -> timeSeries.stream().map(TimeSeries::getSeriesValue).collect(Utils.unique())
                        .map(SeriesValue::getDisplayName)
                        .orElseGet(() -> timeSeries.stream().map(TimeSeries::getSeriesValue)
                                .map(SeriesValue::getAxisType).collect(Utils.unique())
                                .map(ax -> {
                                    // A percentage axis gets the SLA success label only when every
                                    // series' statistic value passes the slaSuccessPercent test;
                                    // any other value, or another axis type, keeps the axis type's
                                    // own label.
                                    if (ax == AxisType.PERCENTAGE &&
                                            timeSeries.stream().map(TimeSeries::getStatVal)
                                                    .allMatch(StatValVisitor.test(p -> p
                                                            .slaSuccessPercent().elseFalse()))) {
                                        return SLA_PERCENT_AXIS_LABEL;
                                    } else {
                                        return ax.getAxisLabel();
                                    }
                                }).orElse(MULTI_VALUE_AXIS_LABEL)));
    }

    public Msg getTimeAxisName() {
        // Only series that have a date mapper count. When Utils.unique() gives a mapper, its
        // display name is the label; otherwise Utils.defaultIfEmpty supplies the multi-mapper
        // label.
        return Utils.defaultIfEmpty(timeSeries.stream().map(TimeSeries::optDateMapper).filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Utils.unique())
                .map(DateMapper::getDisplayName),
                MULTI_MAPPER_TIME_AXIS_LABEL);
    }
}
