/*
 * Routes stat-mapper lookups to the system-field or custom-field service. streamRichStatsMappers
 * chooses by whether the field is a CustomField, while optRichStatsMapper chooses by whether the
 * key is a registered system-field name. Any other key, including plug-in keys, goes to the
 * custom-field service together with the requesting user.
 */
package com.ixderix.rf.stats.mapper;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.exceptions.plugin.RichPluginException;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides pass-through access to stat mappers exposed through either system fields or custom fields.
 */
@JiraComponent
@Profile("jira")
public final class StatMappersHelper {
	private final SystemFieldStatMappersService		systemFieldStatMappers;
	private final CustomFieldStatMappersService		customFieldStatMappers;

	@Autowired
	public StatMappersHelper(
			final SystemFieldStatMappersService		systemFieldStatMappers,
			final CustomFieldStatMappersService		customFieldStatMappers) {
		super();
		this.systemFieldStatMappers	= systemFieldStatMappers;
		this.customFieldStatMappers	= customFieldStatMappers;
	}

	public Stream<FieldStatMapper<?>> streamRichStatsMappers(final NavigableField field, final @Nullable ApplicationUser requestor) {
		// Only the custom-field service receives the requestor; system-field mappers are looked up
		// without a user.
		if (field instanceof CustomField) {
			return customFieldStatMappers.streamStatMappers((CustomField)field, requestor);
		}
		return systemFieldStatMappers.streamStatMappers(field);
	}

	public Optional<FieldStatMapper<?>> optRichStatsMapper(final StatMapperKey strategyKey, final @Nullable ApplicationUser requestor)
			throws RichPluginException {
		// Decided by StatMapperKey's fixed name registry, so a key such as a custom field id falls
		// through to the custom-field service, which may throw RichPluginException.
		if (strategyKey.isSystemFieldMapper()) {
			return systemFieldStatMappers.optStatMapper(strategyKey);
		}
		return customFieldStatMappers.optStatMapper(strategyKey, requestor);
	}

	/**
	 * Delegates entirely to the system-field service, which builds a mapper over the given issue
	 * ids.
	 */
	public FieldStatMapper<Long> issueIdsStatMapper(final Set<Long> issueIds) {
		return systemFieldStatMappers.issueIdsStatMapper(issueIds);
	}
}
