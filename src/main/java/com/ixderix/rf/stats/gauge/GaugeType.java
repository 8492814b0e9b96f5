/*
 * Abstract base for gauge types: each carries a fixed key and supplies a label, CSS class and
 * colour; the package-private constructor keeps subclasses in this package.
 */
package com.ixderix.rf.stats.gauge;

import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

public abstract class GaugeType extends ReflectionToString
{
  private final GaugeTypeKey key;

  GaugeType(GaugeTypeKey key)
  {
    this.key = key;
  }

  public final GaugeTypeKey getKey()
  {
    return key;
  }

  public abstract Msg getLabel();

  public abstract String getCssClass();
  public abstract String getCssColor();
}
