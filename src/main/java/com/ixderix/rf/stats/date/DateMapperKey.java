/*
 * Builds and inspects the string keys that name a source of dates. A key can be a Jira system or
 * custom field ID, an SLA field date under the "sla" prefix, a plugin date under "qoti" that wraps
 * a plugin key, a feature key and an inner key, or the fixed computed "unresolved" key. Factory
 * methods assemble keys from components. The prefix predicates and get*Date methods strip one
 * prefix at a time and re-parse the remainder, so a nested plugin key is unwrapped one level per
 * call.
 */
package com.ixderix.rf.stats.date;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.google.common.collect.ImmutableMap;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.plugin.RichFeatureKey;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboards;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.stats.base.JiraFieldKey;
import com.ixderix.rf.stats.sla.SlaDateType;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefKey;

import java.util.Optional;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Serialized key for date mappers.
 */
public final class DateMapperKey extends PrefKey {
    private static final String SLA_PREFIX = "sla";

    private static final String COMPUTED_PREFIX = "comp";

    /**
     * The four system date fields that can be mapped: created, updated, resolution date and due
     * date.
     */
    private static final Set<SimpleFieldSearchConstants> SYSTEM_FIELD_SEARCH_CONSTANTS
        = Immutable.immutableSet(SystemSearchConstants.forCreatedDate(), SystemSearchConstants.forUpdatedDate(),
            SystemSearchConstants.forResolutionDate(), SystemSearchConstants.forDueDate());

    /**
     * Indexed by field ID, so that isSystemFieldMapper and getSystemFieldSearchConstants are plain
     * map lookups.
     */
    private static final ImmutableMap<String, SimpleFieldSearchConstants> SYSTEM_FIELD_SEARCH_CONSTANTS_INDEX
        = Utils.uniqueIndex(SYSTEM_FIELD_SEARCH_CONSTANTS, SimpleFieldSearchConstants::getFieldId);

    private static final String UNRESOLVED_TREND_KEY = "qoti_unresolved_trend";

    public static final DateMapperKey UNRESOLVED_TREND = new DateMapperKey(UNRESOLVED_TREND_KEY);

    private static final String COMP_UNRESOLVED_KEY = "qoti_comp_unresolved";

    public static final DateMapperKey COMP_UNRESOLVED = new DateMapperKey(COMP_UNRESOLVED_KEY);

    /**
     * Used by parse, the constants and single inner keys; a call with one String binds here rather
     * than to the varargs overload, because Java prefers the non-varargs match.
     */
    private DateMapperKey(String key) {
        super(key);
    }

    /**
     * Builds a key from several components, as used by the SLA and plugin factories.
     */
    private DateMapperKey(String... components) {
        super(components);
    }

    /**
     * A null or invalid string gives an empty Optional rather than an exception, so callers choose
     * the error.
     */
    public static Optional<DateMapperKey> parse(@Nullable String keyString) {
        return Optional.ofNullable(keyString).filter(PrefKey::isValidPrefKey).map(DateMapperKey::new);
    }

    public static DateMapperKey dateField(Field field) {
        return new DateMapperKey(Utils.nn(field.getId()));
    }

    public static DateMapperKey slaFieldDate(CustomField slaField, SlaDateType slaDateType) {
        return new DateMapperKey(SLA_PREFIX, slaDateType.getKey(), slaField.getId());
    }

    public static DateMapperKey plugin(RichPluginKey plugin, RichFeatureKey feature,
            DateMapperKey valueKey) {
        // Nests the inner key under "qoti", then the plugin key, then the feature key, which is
        // the order in which getQotiPluginDate, getRichPluginDate and getRichFeatureDate later
        // peel them off.
        return new DateMapperKey("qoti", plugin.keyString, feature.keyString, valueKey.keyString);
    }

    public static DateMapperKey worklogAttr(WorklogAttrKey attrKey) {
        return plugin(RichPluginKey.RF_TIME_TRACKING, TimeTrackingDashboards.WORKLOGS_FEATURE,
            new DateMapperKey(attrKey.keyString));
    }

    public boolean isQotiPluginDate() {
        return hasPrefix("qoti");
    }

    public Optional<DateMapperKey> getQotiPluginDate() {
        // Empty if the key lacks the "qoti" prefix or the remainder is not a valid key.
        return stringAfterPrefix("qoti").flatMap(DateMapperKey::parse);
    }

    public boolean isRichPluginDate(RichPluginKey pluginKey) {
        return hasPrefix(pluginKey);
    }

    public Optional<DateMapperKey> getRichPluginDate(RichPluginKey pluginKey) {
        return stringAfterPrefix(pluginKey).flatMap(DateMapperKey::parse);
    }

    public boolean isRichFeatureDate(RichFeatureKey featureKey) {
        return hasPrefix(featureKey);
    }

    public Optional<DateMapperKey> getRichFeatureDate(RichFeatureKey featureKey) {
        return stringAfterPrefix(featureKey).flatMap(DateMapperKey::parse);
    }

    public boolean isCustomFieldMapper() {
        return FieldsHelper.isCustomFieldId(keyString);
    }

    public boolean isSystemFieldMapper() {
        // Only the four indexed fields count, so any other system field ID is neither a system nor
        // a custom field mapper.
        return SYSTEM_FIELD_SEARCH_CONSTANTS_INDEX.containsKey(keyString);
    }

    public boolean isJiraFieldMapper() {
        return isSystemFieldMapper() || isCustomFieldMapper();
    }

    public Optional<JiraFieldKey> getJiraDateFieldKey() {
        // Checks the field kind first, so that SLA, plugin and computed keys are never handed to
        // JiraFieldKey.parse.
        return isJiraFieldMapper() ? JiraFieldKey.parse(keyString) : Optional.empty();
    }

    public Optional<WorklogAttrKey> getWorklogDateAttrKey() {
        return WorklogAttrKey.parse(keyString);
    }

    public boolean isSlaDate() {
        return hasPrefix(SLA_PREFIX);
    }

    /**
     * After the "sla" prefix, the remainder must start with this SLA date type's key followed by
     * ":". The text after that colon is returned only if it is a custom field ID, so a key built
     * for another SLA date type gives an empty result.
     */
    public Optional<String> getSlaFieldId(SlaDateType slaDateType) {
        return stringAfterPrefix(SLA_PREFIX)
            .filter(str -> str.startsWith(slaDateType.getKey() + ":"))
            .map(str -> str.substring(slaDateType.getKey().length() + 1))
            .filter(FieldsHelper::isCustomFieldId);
    }

    public static Optional<SimpleFieldSearchConstants> getSystemFieldSearchConstants(String fieldId) {
        return Optional.ofNullable(SYSTEM_FIELD_SEARCH_CONSTANTS_INDEX.get(fieldId));
    }

    public boolean isUnresolved() {
        // Exact match only; the trend constant does not count as unresolved.
        return keyString.equals(COMP_UNRESOLVED_KEY);
    }
}
