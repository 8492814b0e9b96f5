/*
 * Time series assembled in code rather than loaded from storage. It holds a display message, a
 * colour, a date mapper key, an optional date mapper, the series value, the statistic value and
 * the series filter. Two public constructors feed one private one. If you pass a DateMapper, its
 * own key is used; if you pass only a key, the mapper stays empty. An assertion in the private
 * constructor ties the key to the mapper.
 */
package com.ixderix.rf.config.filters.impl;

import com.ixderix.rf.config.filters.series.TimeSeries;
import com.ixderix.rf.query.SeriesFilterClause;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.DateMapperKey;
import com.ixderix.rf.stats.series.SeriesValue;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

public final class SyntheticTimeSeries extends ReflectionToString implements TimeSeries {
	
private final Msg displayName;
private final String cssColor;
private final DateMapperKey dateMapperKey;
/**
 * Empty only when the series was built through the key-only constructor.
 */
private final Optional<DateMapper> dateMapper;
private final SeriesValue seriesVal;
private final StatisticValue statVal;
private final SeriesFilterClause seriesFilter;

private SyntheticTimeSeries(Msg displayName, String cssColor, DateMapperKey dateMapperKey, @Nullable DateMapper dateMapper, SeriesValue seriesVal, StatisticValue statVal, SeriesFilterClause seriesFilter) {
	super();
	this.displayName = displayName;
	this.cssColor = cssColor;
	this.dateMapperKey = dateMapperKey;
	this.dateMapper = Optional.ofNullable(dateMapper);
	this.seriesVal = seriesVal;
	this.statVal = statVal;
	this.seriesFilter = seriesFilter;
	// With assertions enabled, a missing mapper is allowed only for UNRESOLVED_TREND, and a
	// present mapper must report a key equal to dateMapperKey. The series itself is the assert
	// message, so its toString appears in the error.
	assert null == dateMapper ?
			dateMapperKey == DateMapperKey.UNRESOLVED_TREND
			: dateMapperKey.equals(dateMapper.getDateMapperKey()) : this;
}

public SyntheticTimeSeries(Msg displayName, String cssColor, DateMapper dateMapper, SeriesValue seriesVal, StatisticValue statVal, SeriesFilterClause seriesFilter) {
	this(displayName, cssColor, dateMapper.getDateMapperKey(), dateMapper, seriesVal, statVal, seriesFilter);
}

public SyntheticTimeSeries(Msg displayName, String cssColor, DateMapperKey dateMapperKey, SeriesValue seriesVal, StatisticValue statVal, SeriesFilterClause seriesFilter) {
	// Passing any key other than UNRESOLVED_TREND here trips the assertion in the private
	// constructor when assertions are on.
	this(displayName, cssColor, dateMapperKey, null, seriesVal, statVal, seriesFilter);
}

@Override
public final Msg getDisplayName() {
	return this.displayName;
}

@Override
public final String getCssColor() {
	return this.cssColor;
}

@Override
public final DateMapperKey getDateMapperKey() {
	return this.dateMapperKey;
}

@Override
public final Optional<DateMapper> optDateMapper() {
	return this.dateMapper;
}

@Override
public final SeriesValue getSeriesValue() {
	return this.seriesVal;
}

@Override
public final StatisticValue getStatVal() {
	return this.statVal;
}

@Override
public final SeriesFilterClause getSeriesFilter() {
	return this.seriesFilter;
}

}
