/*
 * Identifies a gauge type by a preference-key string: three predefined constants plus composed
 * keys built from a prefix ("static", "sla" or "cr") and ids. The factory methods build composed
 * keys, parse reads them back from stored strings, and the is/get methods classify a key by
 * decoding the part after its prefix, which GaugeTypeHelper uses to choose a builder.
 */
package com.ixderix.rf.stats.gauge;

import com.atlassian.jira.issue.fields.CustomField;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.ixderix.rf.config.filters.quick.StaticFilter;
import com.ixderix.rf.config.filters.ratio.CustomRatio;
import com.ixderix.rf.stats.sla.SlaSuccessState;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefKey;

import java.util.Arrays;
import java.util.Optional;

import lombok.val;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;

public final class GaugeTypeKey extends PrefKey
{
  public static final GaugeTypeKey SMART_FILTER_CLAUSES = new GaugeTypeKey("smart_clauses");
  public static final GaugeTypeKey RESOLVED = new GaugeTypeKey("resolved");
  public static final GaugeTypeKey UNRESOLVED = new GaugeTypeKey("unresolved");
  public static final GaugeTypeKey STATUS_CATEGORY_DONE = new GaugeTypeKey("status_category_done");
  public static final GaugeTypeKey RATIO = new GaugeTypeKey("ratio");
  /**
   * Only these three count as predefined; SMART_FILTER_CLAUSES and RATIO are constants outside
   * this set.
   */
  public static final ImmutableSet<GaugeTypeKey> PREDEFINED = Immutable.immutableSet(RESOLVED, UNRESOLVED, STATUS_CATEGORY_DONE);

  private static final String
      STATIC_PREFIX = "static",
      SLA_PREFIX = "sla",
      RATIO_PREFIX = "cr";

  public static GaugeTypeKey staticFilter(StaticFilter smartFilter)
  {
    return new GaugeTypeKey(STATIC_PREFIX, smartFilter.getId().toString());
  }

  public static GaugeTypeKey slaSuccess(SlaSuccessState successState)
  {
    return new GaugeTypeKey(SLA_PREFIX, successState.key);
  }

  public static GaugeTypeKey ratio(CustomRatio ratio)
  {
    return new GaugeTypeKey(RATIO_PREFIX, ratio.getId().toString());
  }

  public static GaugeTypeKey slaFieldSuccess(SlaSuccessState successState, CustomField slaField)
  {
    return new GaugeTypeKey(SLA_PREFIX, successState.key, slaField.getId());
  }

  /**
   * Predefined strings return the shared constants rather than new objects, which predefinedIndex
   * needs since it compares by identity; any other non-blank string becomes a key only if PrefKey
   * accepts it.
   */
  public static Optional<GaugeTypeKey> parse(@Nullable String keyString)
  {
    if (null == keyString || StringUtils.isBlank(keyString))
      return Optional.empty();
    if (PREDEFINED_IDX.containsKey(keyString))
      return Optional.of(PREDEFINED_IDX.get(keyString));
    return Optional.ofNullable(keyString)
        .filter(PrefKey::isValidPrefKey)
        .map(GaugeTypeKey::new);
  }

  /**
   * Must stay declared after PREDEFINED: static fields initialise in source order, so an earlier
   * declaration would hand the index a null set.
   */
  private static final ImmutableMap<String, GaugeTypeKey>
      PREDEFINED_IDX = Utils.uniqueIndex(PREDEFINED, PrefKey::keyString);

  private GaugeTypeKey(String key)
  {
    super(key);
  }

  /**
   * Overload resolution picks the single-String constructor for one argument, so this one serves
   * composed keys of two or three parts.
   */
  private GaugeTypeKey(String... components)
  {
    super(components);
  }

  public boolean isPredefined()
  {
    return PREDEFINED_IDX.containsKey(keyString);
  }

  public boolean isStaticFilter()
  {
    return getStaticFilterId().isPresent();
  }

  public boolean isSlaSuccess()
  {
    return getSlaSuccessState().isPresent();
  }

  public boolean isCustomRatio()
  {
    return getCustomRatioId().isPresent();
  }

  public Optional<Integer> getStaticFilterId()
  {
    // If tryParseInt yields null for a non-numeric suffix, Optional.map turns that into empty, so
    // isStaticFilter is false for such a key.
    return stringAfterPrefix(STATIC_PREFIX).map(Utils::tryParseInt);
  }

  public Optional<Integer> getCustomRatioId()
  {
    return stringAfterPrefix(RATIO_PREFIX).map(Utils::tryParseInt);
  }

  public Optional<SlaSuccessState> getSlaSuccessState()
  {
    return stringAfterPrefix(SLA_PREFIX).flatMap(str -> Arrays.stream(SlaSuccessState.values())
        .filter(state -> state.key.equals(str))
        .findAny());
  }

  /**
   * Sorts RESOLVED, UNRESOLVED, STATUS_CATEGORY_DONE as 0, 1, 2 and every other key last, with two
   * non-predefined keys comparing equal; Integer.compare avoids overflow near MAX_VALUE, e.g.
   * (UNRESOLVED, RATIO) becomes compare(1, MAX_VALUE), which is negative.
   */
  public static int comparePredefined(GaugeTypeKey first, GaugeTypeKey second)
  {
    val firstIndex = predefinedIndex(first);
    val secondIndex = predefinedIndex(second);
    return Integer.compare(firstIndex, secondIndex);
  }

  private static int predefinedIndex(GaugeTypeKey key)
  {
    if (key == RESOLVED)
      return 0;
    if (key == UNRESOLVED)
      return 1;
    if (key == STATUS_CATEGORY_DONE)
      return 2;
    return Integer.MAX_VALUE;
  }
}
