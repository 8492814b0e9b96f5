package com.ixderix.rf.stats.vals.sla;

import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.util.data.PrefKey;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

/**
 * <p>
 * CustomField Keys i.e. keys for a sla type and a sla date field.
 * </p>
 * <p>
 * Keys are made up of: subject, slaDateField
 * </p>
 * <p>
 * The subject is a value from SlaType, i.e. "duration:sum" or "count:met"
 * </p>
 * <p>
 * The slaDateField is a field id for a date field holding the SLA date time, i.e. "customfield_10600"
 * </p>
 */
public final class SlaValueKey extends PrefKey
{
	private SlaValueKey(String key)
	{
		super(key);
	}

	private SlaValueKey(String... components)
	{
		super(components);
	}

	/**
	 * Parses a key string if it is a valid pref key
	 *
	 * @param keyString
	 *            custom field key with a subject and sla date field
	 * @return parsed SlaValueKey
	 */
	public static final Optional<SlaValueKey> parse(@Nullable String keyString)
	{
		// Null or invalid input gives an empty result rather than an exception.
		return Optional.ofNullable(keyString)//
				.filter(PrefKey::isValidPrefKey)//
				.map(SlaValueKey::new);
	}

	/**
	 * SlaValueKey instance for tally
	 *
	 * @param slaType
	 *            the SlaType
	 * @param slaField
	 *            sla time date field
	 * @return SlaValueKey
	 */
	public static SlaValueKey of(SlaType slaType, CustomField slaField)
	{
		// The type key goes first. getSlaType splits at the last ':', so the type key's own colon
		// stays in the prefix.
		return new SlaValueKey(slaType.keyString(), slaField.getId());
	}

	/**
	 * @return SlaType
	 */
	public Optional<SlaType> getSlaType()
	{
		final int idx = keyString.lastIndexOf(':');
		// With no ':', or a ':' in first position, there is no type prefix.
		if (idx <= 0) {
			return Optional.empty();
		}

		return SlaType.ofSlaTypeKey(keyString.substring(0, idx));
	}

	/**
	 * @param slaType
	 *            to match against key
	 * @return optional custom field id
	 */
	public Optional<String> getSlaField(SlaType slaType)
	{
		// Only a custom field id is returned. Any other remainder after the type prefix gives an
		// empty result.
		return stringAfterPrefix(slaType.keyString())
				.filter(FieldsHelper::isCustomFieldId);
	}
}
