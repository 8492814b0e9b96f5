/*
 * Gauge type that also supplies optional JQL split clauses for the gauge and for its total, and
 * builds its statistic axis; value labels default to the statistic value's own name.
 */
package com.ixderix.rf.stats.gauge;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.stats.axis.GaugeStatAxis;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

public abstract class GlobalGaugeType extends GaugeType
{
  GlobalGaugeType(GaugeTypeKey key)
  {
    super(key);
  }

  public abstract Optional<Clause> getGaugeSplitClauses();

  public abstract Optional<Clause> getTotalSplitClauses();

  public Msg getValueLabel(StatisticValue statVal)
  {
    return statVal.getName();
  }

  public abstract GaugeStatAxis makeStatAxis();
}
