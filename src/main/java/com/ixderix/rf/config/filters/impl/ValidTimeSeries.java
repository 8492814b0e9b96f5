/*
 * Time series built from a stored definition plus the objects used to evaluate it: a date mapper,
 * a series value, a statistic value and a filter clause. The definition's fields go into the
 * stored superclass. The evaluation objects are kept as they are given and returned by the
 * getters. The static factory and the public constructor are interchangeable.
 */
package com.ixderix.rf.config.filters.impl;

import com.ixderix.rf.config.filters.series.TimeSeries;
import com.ixderix.rf.config.filters.series.TimeSeriesDef;
import com.ixderix.rf.query.SeriesFilterClause;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.series.SeriesValue;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class ValidTimeSeries extends StoredTimeSeries implements TimeSeries {
	
	/**
	 * The factory passes every argument straight to the constructor in the same order.
	 */
	public static ValidTimeSeries of(TimeSeriesDef timeSeries, DateMapper dateMapper, SeriesValue seriesVal, StatisticValue statVal, SeriesFilterClause filterClause) {
		return new ValidTimeSeries(timeSeries, dateMapper, seriesVal, statVal, filterClause);
	}

	private final DateMapper dateMapper;
	private final SeriesValue seriesVal;
	private final StatisticValue statVal;
	private final SeriesFilterClause seriesFilter;
	
	/**
	 * The parameter named series supplies the date mapper and value supplies the series value.
	 */
	public ValidTimeSeries(TimeSeriesDef timeSeries, DateMapper series, SeriesValue value, StatisticValue statVal, SeriesFilterClause seriesFilter) {
		super(timeSeries.getId(), timeSeries.getSequence(),  timeSeries.getLabel(), timeSeries.getCssColor(),
				timeSeries.getSeriesKey(), timeSeries.getValueKey(), timeSeries.getFilterJql());
		this.dateMapper=series;
		this.seriesVal=value;
		this.statVal=statVal;
		this.seriesFilter=seriesFilter;
		// One-way check: a non-blank filter JQL requires a non-empty series filter, while blank
		// JQL accepts either. For example, JQL "   " with an empty filter passes.
		assert seriesFilter.isNotEmpty() || StringUtils.isBlank(getFilterJql()) : this;
	}
	
	@Override
	public Msg getDisplayName() { return Msg.exact(getLabel()); }

	@Override
	public final Optional<DateMapper> optDateMapper() { return Optional.of(dateMapper); }

	@Override
	public final SeriesValue getSeriesValue() { return seriesVal; }

	@Override
	public StatisticValue getStatVal() {
		return statVal;
	}

	
	@Override
	public SeriesFilterClause getSeriesFilter() {
		return seriesFilter;
	}

}
