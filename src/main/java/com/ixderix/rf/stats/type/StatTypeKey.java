/*
 * Encodes a statistic type as a PrefKey string. Factory methods build keys from components with a
 * smart, static, date or qoti prefix; a key for an issue-field stat mapper has no prefix. The is…
 * methods test for a prefix, and the get… methods remove one prefix and reparse the rest, so
 * nested keys can be opened in a chain. StatTypeHelper uses that chain to resolve keys.
 */
package com.ixderix.rf.stats.type;

import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.quick.StaticFilter;
import com.ixderix.rf.plugin.RichFeatureKey;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboards;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.DateMapperKey;
import com.ixderix.rf.stats.mapper.FieldStatMapper;
import com.ixderix.rf.stats.mapper.StatMapperKey;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefKey;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;

public final class StatTypeKey extends PrefKey {
    /**
     * smart, date and qoti are tested with a raw string startsWith or with PrefKey.hasPrefix.
     * Nothing in this class tests for the static prefix.
     */
    private static final String SMART_PREFIX = "smart";
    private static final String STATIC_PREFIX = "static";
    private static final String DATE_PREFIX = "date";
    private static final String QOTI_PREFIX = "qoti";

    private StatTypeKey(String key) {
        super(key);
    }

    /**
     * Builds the key from separate components, while the single-string constructor takes an
     * already formed key.
     */
    private StatTypeKey(String... components) {
        super(components);
    }

    /**
     * Returns empty for null text or text that PrefKey does not accept as a valid key.
     */
    public static Optional<StatTypeKey> parse(@Nullable String keyString) {
        return Optional.ofNullable(keyString)
                .filter(PrefKey::isValidPrefKey)
                .map(StatTypeKey::new);
    }

    public static StatTypeKey forSmartFilter(SmartFilter smartFilter) {
        // These checks run only when Java assertions are enabled: a non-blank name, a labels tag
        // type, and at least one valid clause matching the labels predicate.
        assert StringUtils.isNotBlank(smartFilter.getName()) : smartFilter;
        assert smartFilter.getTagTypes().hasLabels() : smartFilter;
        assert smartFilter.getValidFilterClauses().stream()
                .anyMatch(SmartFilterDef.TagTypes.LABELS.getClausePredicate()) : smartFilter;

        // The key is the smart prefix plus the filter id. StatTypeHelper later reads the id back
        // through getSmartFilterId.
        return new StatTypeKey(SMART_PREFIX, smartFilter.getId().toString());
    }

    public static StatTypeKey forStaticFilter(StaticFilter staticFilter) {
        assert StringUtils.isNotBlank(staticFilter.getLabel()) : staticFilter;
        assert staticFilter.getSplitClause().isNotEmpty() : staticFilter;

        return new StatTypeKey(STATIC_PREFIX, staticFilter.getId().toString());
    }

    public static StatTypeKey forFieldStatMapper(FieldStatMapper<?> mapper) {
        // The stat mapper key is used unprefixed, which is why StatTypeHelper uses issue-field
        // lookup as its fallback.
        return new StatTypeKey(mapper.getStatMapperKey().keyString());
    }

    public static StatTypeKey forDateMapper(DateMapper dateMapper) {
        // forDateMapper and forDateFieldId both put text after the date prefix. getDateMapperKey
        // parses that text back as a DateMapperKey.
        return new StatTypeKey(DATE_PREFIX, dateMapper.getDateMapperKey().keyString());
    }

    public static StatTypeKey forDateFieldId(String fieldId) {
        return new StatTypeKey(DATE_PREFIX, fieldId);
    }

    public static StatTypeKey forPlugin(RichPluginKey plugin, RichFeatureKey feature, StatTypeKey valueKey) {
        // Four components: qoti, plugin, feature, then the nested value key's string.
        return new StatTypeKey(QOTI_PREFIX, plugin.keyString, feature.keyString, valueKey.keyString);
    }

    public static StatTypeKey forWorklogAttr(WorklogAttrKey attrKey) {
        // The attribute key is wrapped as a nested StatTypeKey under the time tracking plugin and
        // its worklog feature.
        return forPlugin(RichPluginKey.RF_TIME_TRACKING, TimeTrackingDashboards.WORKLOGS_FEATURE,
                new StatTypeKey(attrKey.keyString));
    }

    public boolean isSmartType() {
        return keyString.startsWith(SMART_PREFIX);
    }

    public Optional<Integer> getSmartFilterId() {
        // Takes the text after the prefix and maps it to an integer; an empty result means there
        // is no usable id.
        return stringAfterPrefix(SMART_PREFIX)
                .map(Utils::tryParseInt);
    }

    public boolean isDateType() {
        return keyString.startsWith(DATE_PREFIX);
    }

    public Optional<DateMapperKey> getDateMapperKey() {
        return stringAfterPrefix(DATE_PREFIX)
                .flatMap(str -> DateMapperKey.parse(str));
    }

    public boolean isQotiPluginType() {
        return hasPrefix(QOTI_PREFIX);
    }

    public Optional<StatTypeKey> getQotiPluginType() {
        // Removes the qoti layer and reparses the rest. getRichPluginType and getRichFeatureType
        // do the same for the next two layers.
        return stringAfterPrefix(QOTI_PREFIX).flatMap(str -> parse(str));
    }

    public boolean isRichPluginType(RichPluginKey pluginKey) {
        return hasPrefix(pluginKey);
    }

    public Optional<StatTypeKey> getRichPluginType(RichPluginKey pluginKey) {
        return stringAfterPrefix(pluginKey).flatMap(str -> parse(str));
    }

    public boolean isRichFeatureType(RichFeatureKey featureKey) {
        return hasPrefix(featureKey);
    }

    public Optional<StatTypeKey> getRichFeatureType(RichFeatureKey featureKey) {
        return stringAfterPrefix(featureKey).flatMap(str -> parse(str));
    }

    public Optional<StatMapperKey> getStatMapperKey() {
        // Parses the whole key string, unlike the prefixed getters.
        return StatMapperKey.parse(keyString);
    }

    public Optional<WorklogAttrKey> getWorklogAttrKey() {
        return WorklogAttrKey.parse(keyString());
    }
}
