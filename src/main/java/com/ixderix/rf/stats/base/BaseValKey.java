package com.ixderix.rf.stats.base;

import com.atlassian.jira.issue.fields.Field;
import com.ixderix.rf.plugin.RichFeatureKey;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboards;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttribute;
import com.ixderix.rf.util.data.PrefKey;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Names a base value for stats as a composite preference key: issue count, age and durations, Jira
 * issue fields, constants, and worklog attributes wrapped in a qoti, plugin and feature prefix.
 * The constructors are private, so keys come only from the constants, the factories or parse. The
 * is- predicates test leading parts of the key, and the matching getters strip those parts and
 * re-parse what remains.
 */
public final class BaseValKey extends PrefKey {

  private static final String ISSUE_PREFIX = "issue";

  private static final String FIELD_INFIX = "field";

  private static final String ATTR_PREFIX = "attr";

  private static final String COUNT_KEY = "count";

  private static final String AGE_KEY = "qrf.dynamic.age";

  private static final String CUSTOM_DURATION_KEY = "qrf.custom.duration";

  private static final String ESTIMATED_TOTAL_TIME_KEY = "qrf.dynamic.time";

  private static final String CONSTANT_KEY = "constant";

  public static final String SAME_AS_NUM_KEY = "same:numerator";


  private BaseValKey(String key) {
    super(key);
  }

  private BaseValKey(String... keys) {
    super(keys);
  }


  public static final BaseValKey ISSUE_COUNT = new BaseValKey(ISSUE_PREFIX, COUNT_KEY);

  public static final BaseValKey ISSUE_AGE = new BaseValKey(ISSUE_PREFIX, AGE_KEY);

  public static final BaseValKey CUSTOM_ISSUE_DURATION =
      new BaseValKey(ISSUE_PREFIX, CUSTOM_DURATION_KEY);

  public static final BaseValKey ESTIMATED_TOTAL_TIME =
      new BaseValKey(ISSUE_PREFIX, ESTIMATED_TOTAL_TIME_KEY);

  public static final BaseValKey CONSTANT = new BaseValKey(CONSTANT_KEY);

  public static final BaseValKey SAME_AS_NUMERATOR = new BaseValKey(SAME_AS_NUM_KEY);



  /**
   * Returns empty for null and for strings PrefKey rejects. The bare strings count,
   * qrf.dynamic.age and qrf.dynamic.time map to the issue-prefixed constants, so parsing "count"
   * yields ISSUE_COUNT rather than a key of just "count"; any other string becomes a new key
   * holding that exact string.
   */
  public static Optional<BaseValKey> parse(@Nullable String keyString) {

    return Optional.ofNullable(keyString).filter(PrefKey::isValidPrefKey).map(key -> {
      switch (key) {
        case COUNT_KEY:
          return BaseValKey.ISSUE_COUNT;
        case AGE_KEY:
          return BaseValKey.ISSUE_AGE;
        case ESTIMATED_TOTAL_TIME_KEY:
          return BaseValKey.ESTIMATED_TOTAL_TIME;
        default:
          return new BaseValKey(key);
      }
    });
  }


  public static BaseValKey issueField(Field field) {
    return new BaseValKey(ISSUE_PREFIX, FIELD_INFIX, field.getId());
  }

  public static BaseValKey worklogAttr(WorklogAttribute attr) {
    // Nests an attr key for the attribute inside the time-tracking plugin and worklogs feature
    // wrapper.
    return plugin(RichPluginKey.RF_TIME_TRACKING, TimeTrackingDashboards.WORKLOGS_FEATURE,
        new BaseValKey(ATTR_PREFIX, attr.getWorklogAttrKey().keyString));
  }

  public static BaseValKey plugin(RichPluginKey pluginKey, RichFeatureKey featureKey,
      BaseValKey valKey) {
    // Puts the literal qoti marker first, then the plugin and feature keys, then the inner key's
    // full string.
    return new BaseValKey("qoti", pluginKey.keyString, featureKey.keyString, valKey.keyString);
  }


  public boolean isJiraFieldVal() {
    return hasPrefixes(ISSUE_PREFIX, FIELD_INFIX);
  }

  public Optional<JiraFieldKey> getJiraFieldKey() {
    return stringAfterPrefixes(ISSUE_PREFIX, FIELD_INFIX).flatMap(JiraFieldKey::parse);
  }



  public boolean isQotiPluginVal() {
    return hasPrefix("qoti");
  }

  public Optional<BaseValKey> getQotiPluginValKey() {
    return stringAfterPrefix("qoti").flatMap(str -> BaseValKey.parse(str));
  }

  public boolean isRichPluginVal(RichPluginKey pluginKey) {
    // Runs a plain startsWith on the text after the qoti part, and yields false when the key has
    // no qoti part.
    return stringAfterPrefix("qoti")
        .map(withoutPrefix -> withoutPrefix.startsWith(pluginKey.keyString)).orElse(false);
  }

  public Optional<BaseValKey> getRichPluginValKey(RichPluginKey pluginKey) {
    return stringAfterPrefix(pluginKey).flatMap(str -> BaseValKey.parse(str));
  }

  public boolean isRichFeatureVal(RichFeatureKey featureKey) {
    return hasPrefix(featureKey);
  }

  public Optional<BaseValKey> getRichFeatureVal(RichFeatureKey featureKey) {
    return stringAfterPrefix(featureKey).flatMap(str -> BaseValKey.parse(str));
  }


  public boolean isCustomIssueDuration() {
    // This is a raw string test, so keys that carry start and end bounds after the custom-duration
    // constant also match.
    return this.keyString.startsWith(CUSTOM_ISSUE_DURATION.keyString);
  }

  public Optional<String> getStartDateBound() {
    // Only a key that split breaks into exactly four parts carries bounds; the first part after
    // the issue and custom-duration prefixes is the start bound.
    if (split(this.keyString).length != 4) {
      return Optional.empty();
    } else {
      return stringAfterPrefixes(ISSUE_PREFIX, CUSTOM_DURATION_KEY)
          .map(fields -> split(fields)[0]);
    }
  }

  public Optional<String> getEndDateBound() {
    // Uses the same four-part check as the start bound; the second part after the prefixes is the
    // end bound.
    if (split(this.keyString).length != 4) {
      return Optional.empty();
    } else {
      return stringAfterPrefixes(ISSUE_PREFIX, CUSTOM_DURATION_KEY)
          .map(fields -> split(fields)[1]);
    }
  }


  public boolean isWorklogAttrVal() {
    return hasPrefix(ATTR_PREFIX);
  }

  public Optional<WorklogAttrKey> getWorklogAttrKey() {
    return stringAfterPrefix(ATTR_PREFIX).flatMap(WorklogAttrKey::parse);
  }

}
