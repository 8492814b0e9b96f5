package com.ixderix.rf.filters;

import com.atlassian.jira.issue.fields.Field;
import com.google.common.collect.ImmutableSet;
import com.ixderix.rf.plugin.RichFeatureKey;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboards;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.stats.base.JiraFieldKey;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefKey;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Generic dynamic filter key/property name, which may be used to refer to arbitrary filters that
 * are relevant for a query under construction. This class expresses the primary key that will be
 * used to uniquely identify a dynamic filter: a special filter, a JIRA field filter or a
 * plugin-scoped filter.
 */
public final class DynamicFilterKey extends PrefKey {

    /**
     * The key to use internally to use the project category dynamic filter
     */
    public static final DynamicFilterKey PROJECT_CATEGORY_KEY = of("category");
    /**
     * The key to use internally to use the value text dynamic filter
     */
    public static final DynamicFilterKey ISSUE_TEXT_KEY = of("text");
    /**
     * The key to use internally to use the issue comment text dynamic filter
     */
    public static final DynamicFilterKey COMMENT_TEXT_KEY = of("comment");

    /**
     * The set of keys for special dynamic filters that are not tied to a JIRA field or plugin.
     */
    public static final ImmutableSet<DynamicFilterKey> SPECIAL_KEYS =
            Immutable.immutableSet(PROJECT_CATEGORY_KEY, ISSUE_TEXT_KEY, COMMENT_TEXT_KEY);

    /**
     * Single-string form, used for parsed keys, special keys and JIRA field ids.
     */
    private DynamicFilterKey(String key) {
        super(key);
    }

    /**
     * Multi-component form. Plugin keys are built as "qoti", then plugin, feature and value
     * components.
     */
    private DynamicFilterKey(String ... components) {
        super(components);
    }

    /**
     * Package-private and unchecked, so only this package can mint keys without going through
     * parse, as the special keys do.
     */
    static DynamicFilterKey of(String keyString) {
        return new DynamicFilterKey(keyString);
    }

    /**
     * Parses a dynamic filter key from its String representation.
     * @param input a string representation of a filter key, which may be a value returned
     *         {@link #keyString()}
     * @return the filter key corresponding to the given input; empty if the input is null or not a
     *         valid key
     */
    public static Optional<DynamicFilterKey> parse(@Nullable String input) {
        // Null input and strings rejected by PrefKey.isValidPrefKey both yield empty.
        return Optional.ofNullable(input).filter(PrefKey::isValidPrefKey).map(DynamicFilterKey::new);
    }

    public static DynamicFilterKey jiraField(Field f) {
        // The key string is the field id itself. getJiraFieldKey parses it back.
        return new DynamicFilterKey(Utils.nn(f.getId()));
    }

    public static DynamicFilterKey plugin(RichPluginKey plugin, RichFeatureKey feature,
            DynamicFilterKey valueKey) {
        // Parsing reverses this in order: strip "qoti", then the plugin key, then the feature key,
        // leaving the value key.
        return new DynamicFilterKey("qoti", plugin.keyString, feature.keyString, valueKey.keyString);
    }

    /**
     * Worklog attribute filters always sit under the time-tracking plugin and its worklogs
     * feature.
     */
    public static DynamicFilterKey of(WorklogAttrKey attrKey) {
        return plugin(RichPluginKey.RF_TIME_TRACKING,
                TimeTrackingDashboards.WORKLOGS_FEATURE,
                new DynamicFilterKey(attrKey.keyString));
    }

    /**
     * Retrieves whether this is one of the {@link #SPECIAL_KEYS}
     * @return whether this is a special filter key
     */
    public boolean isSpecialFilterKey() {
        // Membership uses PrefKey equality, so a parsed "text" key matches ISSUE_TEXT_KEY.
        return SPECIAL_KEYS.contains(this);
    }
    
    /**
     * Retrieves whether this is a plugin-scoped filter key
     * @return whether this key carries the plugin filter prefix
     */
    public boolean isQotiPluginFilter() {
        return hasPrefix("qoti");
    }

    /**
     * Empty unless the key starts with "qoti". The remainder is re-validated through parse.
     */
    public Optional<DynamicFilterKey> getQotiPluginFilter() {
        return stringAfterPrefix("qoti").flatMap(DynamicFilterKey::parse);
    }

    public boolean isRichPluginFilter(RichPluginKey pluginKey) {
        return hasPrefix(pluginKey);
    }

    public Optional<DynamicFilterKey> getRichPluginFilter(RichPluginKey pluginKey) {
        return stringAfterPrefix(pluginKey).flatMap(DynamicFilterKey::parse);
    }

    public boolean isRichFeatureFilter(RichFeatureKey featureKey) {
        return hasPrefix(featureKey);
    }

    public Optional<DynamicFilterKey> getRichFeatureFilter(RichFeatureKey featureKey) {
        return stringAfterPrefix(featureKey).flatMap(DynamicFilterKey::parse);
    }

    /**
     * Parses the whole key string, with no prefix removed.
     */
    public Optional<JiraFieldKey> getJiraFieldKey() {
        return JiraFieldKey.parse(keyString());
    }

    public Optional<WorklogAttrKey> getWorklogAttrKey() {
        return WorklogAttrKey.parse(keyString());
    }

}
