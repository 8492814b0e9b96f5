/*
 * Typed preference key that names a stat mapper, with factories for the key shapes it knows and
 * queries that classify a key and extract its inner parts. A static block registers fixed names
 * for system fields, each tied to Jira's clause information. From these it builds a name-to-key
 * index, a key-to-clause-info map and a field-id-to-keys multimap, which isSystemFieldMapper,
 * getSystemFieldClauseInfo and forSystemField read. Other kinds are recognised by content: a
 * custom field id, a "qoti" prefix, a legacy Service Desk prefix, or plug-in and feature prefixes
 * whose remaining text is parsed back into an inner key.
 */
package com.ixderix.rf.stats.mapper;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.jql.ClauseInformation;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.plugin.RichFeatureKey;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefKey;

import java.util.Collection;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;

public final class StatMapperKey extends PrefKey {
	/**
	 * This prefix is matched with startsWith on the whole key string, because
	 * forLegacyServiceDeskPluginField embeds it inside the first key component rather than making
	 * it a component of its own.
	 */
	private static final String LEGACY_SDPLUGIN_PREFIX = "qrf:" + RichPluginKey.RF_SERVICE_DESK.keyString + ".";

	// Stat mappers for system fields:
	private static final ImmutableMap<String, StatMapperKey> SYSTEM_STAT_MAPPER_INDEX;
	/**
	 * A multimap because one field can back several names: allVersion and version both come from
	 * forAffectedVersion, and allFixfor and fixfor both come from forFixForVersion.
	 */
	private static final ImmutableSetMultimap<String, StatMapperKey> SYSTEM_FIELD_STAT_MAPPER_INDEX;
	private static final ImmutableMap<StatMapperKey, ClauseInformation> SYSTEM_STAT_MAPPER_CLAUSE_INFO;

	static {
		final ImmutableMap.Builder<String, StatMapperKey> indexBuilder = ImmutableMap.builder();
		final ImmutableMap.Builder<StatMapperKey, ClauseInformation> infoBuilder = ImmutableMap.builder();
		final ImmutableSetMultimap.Builder<String, StatMapperKey> fieldIndexBuilder = ImmutableSetMultimap.builder();
		// Each call adds one name to all three builders. ImmutableMap.Builder.build rejects
		// duplicate keys, so registering a name twice would fail class initialisation.
		final BiConsumer<String, ClauseInformation> append = (final String statMapperKeyStr, final ClauseInformation clauseInfo) -> {
			assert null != statMapperKeyStr;
			assert null != clauseInfo;

			final StatMapperKey key = new StatMapperKey(statMapperKeyStr);
			final String fieldId = clauseInfo.getFieldId();
			// This assertion runs only with assertions enabled; otherwise a null field id would
			// reach the multimap builder, which rejects nulls.
			assert null != fieldId : key + " @ " + clauseInfo;
			indexBuilder.put(statMapperKeyStr, key);
			infoBuilder.put(key, clauseInfo);
			fieldIndexBuilder.put(fieldId, key);
		};
		append.accept("allVersion", SystemSearchConstants.forAffectedVersion());
		append.accept("allFixfor", SystemSearchConstants.forFixForVersion());
		append.accept("assignees", SystemSearchConstants.forAssignee());
		append.accept("components", SystemSearchConstants.forComponent());
		append.accept("creator", SystemSearchConstants.forCreator());
		append.accept("fixfor", SystemSearchConstants.forFixForVersion());
		append.accept("issuetype", SystemSearchConstants.forIssueType());
		append.accept("labels", SystemSearchConstants.forLabels());
		append.accept("priorities", SystemSearchConstants.forPriority());
		append.accept("project", SystemSearchConstants.forProject());
		append.accept("reporter", SystemSearchConstants.forReporter());
		append.accept("resolution", SystemSearchConstants.forResolution());
		append.accept("statuses", SystemSearchConstants.forStatus());
		append.accept("version", SystemSearchConstants.forAffectedVersion());

		SYSTEM_STAT_MAPPER_INDEX			= Utils.nn(indexBuilder.build());
		SYSTEM_STAT_MAPPER_CLAUSE_INFO	= Utils.nn(infoBuilder.build());
		SYSTEM_FIELD_STAT_MAPPER_INDEX	= Utils.nn(fieldIndexBuilder.build());
	}

	/**
	 * Wraps the whole string as one key, with no validation; parse, forCustomField and the static
	 * block use it.
	 */
	private StatMapperKey(final String key) {
		super(key);
	}

	private StatMapperKey(final String...	prefixComponents) {
		super(prefixComponents);
	}

	/**
	 * A null string, or one that PrefKey.isValidPrefKey rejects, gives an empty Optional;
	 * otherwise the whole string becomes the key.
	 */
	public static Optional<StatMapperKey> parse(final @Nullable String keyString) {
		return Optional.ofNullable(keyString)
				.filter(PrefKey::isValidPrefKey)
				.map(StatMapperKey::new);
	}

	/**
	 * The key string is the bare custom field id, which is what isCustomFieldMapper and
	 * getCustomFieldId test for later.
	 */
	public static StatMapperKey forCustomField(final CustomField field) {
		return new StatMapperKey(Utils.nn(field.getId()));
	}

	/**
	 * A field with a null id, or an id with no registered names, yields an empty stream; an
	 * affected-version field yields two keys.
	 */
	public static Stream<StatMapperKey> forSystemField(final NavigableField field) {
		return Utils.ifEmptyGet(Optional.ofNullable(field.getId())
				.map(SYSTEM_FIELD_STAT_MAPPER_INDEX::get)
				.map(Collection::stream),
				Stream::empty );
	}

	/**
	 * Key for a custom field under the legacy Service Desk plug-in prefix.
	 */
	public static StatMapperKey forLegacyServiceDeskPluginField(
			final RichFeatureKey	featureKey,
			final CustomField		customField) {
		return new StatMapperKey(LEGACY_SDPLUGIN_PREFIX + featureKey.keyString, Utils.nn(customField.getId()));
	}

	/**
	 * Key prefixed with `qoti`, followed by the plug-in, feature and strategy keys.
	 */
	public static StatMapperKey forPlugin(final RichPluginKey pluginKey, final RichFeatureKey featureKey, final StatMapperKey strategyKey) {
		return new StatMapperKey("qoti", pluginKey.keyString, featureKey.keyString, strategyKey.keyString);
	}

	/**
	 * Checks only the raw key string against the registered names, so parse("labels") also counts
	 * as a system-field mapper.
	 */
	public boolean isSystemFieldMapper() {
		return SYSTEM_STAT_MAPPER_INDEX.containsKey(keyString);
	}

	public Optional<com.atlassian.jira.jql.ClauseInformation> getSystemFieldClauseInfo() {
		return Optional.ofNullable(SYSTEM_STAT_MAPPER_CLAUSE_INFO.get(this));
	}

	public boolean isCustomFieldMapper() {
		return FieldsHelper.isCustomFieldId(keyString);
	}

	/**
	 * Returns the whole key string as the id, since forCustomField stores nothing else.
	 */
	public Optional<String> getCustomFieldId() {
		return isCustomFieldMapper() ? Optional.of(keyString) : Optional.empty();
	}

	public boolean isQotiPluginType() {
		return hasPrefix("qoti") || keyString.startsWith(LEGACY_SDPLUGIN_PREFIX);
	}

	public Optional<StatMapperKey> getQotiPluginType() {
		// For keys made by forLegacyServiceDeskPluginField, the suffix begins with the feature
		// key; it is rebuilt under the Service Desk plug-in key.
		if (keyString.startsWith(LEGACY_SDPLUGIN_PREFIX)) {
			final String suffix = keyString.substring(LEGACY_SDPLUGIN_PREFIX.length());
			// An empty suffix gives an empty Optional; unlike the qoti branch, the suffix is not
			// checked with isValidPrefKey.
			return Optional.of(suffix)
					.filter(StringUtils::isNotEmpty)
					.map(str -> new StatMapperKey(RichPluginKey.RF_SERVICE_DESK.keyString, str ));
		}
		// Otherwise the text after a "qoti" prefix is parsed, giving empty when the prefix is
		// absent or the remainder is not a valid key.
		return stringAfterPrefix("qoti").flatMap(str -> StatMapperKey.parse(str));
	}

	public boolean isRichPluginType(final RichPluginKey richPluginKey) {
		return hasPrefix(richPluginKey);
	}

	public Optional<StatMapperKey> getRichPluginType(final RichPluginKey richPluginKey) {
		// Strips the plug-in prefix and parses the rest, so a missing prefix or an invalid
		// remainder gives empty.
		return stringAfterPrefix(richPluginKey).flatMap(str -> StatMapperKey.parse(str));
	}

	public boolean isRichFeatureType(final RichFeatureKey richFeatureKey) {
		return hasPrefix(richFeatureKey);
	}

	public Optional<StatMapperKey> getRichFeatureType(final RichFeatureKey richFeatureKey) {
		// Same pattern as getRichPluginType, but for a feature prefix.
		return stringAfterPrefix(richFeatureKey).flatMap(str -> StatMapperKey.parse(str));
	}

}
