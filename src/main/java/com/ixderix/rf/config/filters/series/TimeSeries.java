/*
 * Describes one configured time series, with its display name, CSS color, optional date mapper,
 * series value, filter clause and statistic value, and derives the date mapper key from the
 * mapper.
 */
package com.ixderix.rf.config.filters.series;

import com.ixderix.rf.query.SeriesFilterClause;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.DateMapperKey;
import com.ixderix.rf.stats.series.SeriesValue;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

public interface TimeSeries
{
    Msg getDisplayName();

    String getCssColor();

    Optional<DateMapper> optDateMapper();

    default public DateMapperKey getDateMapperKey()
    {
        // Requires optDateMapper to be present, because Optional.get throws NoSuchElementException
        // on an empty mapper.
        return optDateMapper().map( DateMapper::getDateMapperKey ).get();
    }

    SeriesValue getSeriesValue();

    SeriesFilterClause getSeriesFilter();

    StatisticValue getStatVal();
}
