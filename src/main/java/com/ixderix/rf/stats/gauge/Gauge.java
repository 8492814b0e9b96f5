/*
 * Immutable pairing of a gauge type, held in the field named gaugeFilter, with the statistic value
 * computed for it.
 */
package com.ixderix.rf.stats.gauge;

import com.ixderix.rf.stats.vals.StatisticValue;

public final class Gauge
{
  final GaugeType gaugeFilter;
  final StatisticValue gaugeValue;

  public Gauge(GaugeType gaugeFilter, StatisticValue gaugeValue)
  {
    this.gaugeFilter = gaugeFilter;
    this.gaugeValue = gaugeValue;
  }

  public GaugeType getGaugeFilter()
  {
    return gaugeFilter;
  }

  public StatisticValue getGaugeValue()
  {
    return gaugeValue;
  }
}
