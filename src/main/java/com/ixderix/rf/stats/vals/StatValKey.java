package com.ixderix.rf.stats.vals;

import com.atlassian.jira.issue.fields.NavigableField;
import com.ixderix.rf.config.filters.ratio.CustomRatio;
import com.ixderix.rf.config.filters.value.CustomValue;
import com.ixderix.rf.plugin.RichFeatureKey;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttribute;
import com.ixderix.rf.stats.base.JiraFieldKey;
import com.ixderix.rf.stats.vals.issue.FieldSumStatVal;
import com.ixderix.rf.stats.vals.sla.SlaValueKey;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefKey;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

/** Represents a unique, static key to a statistic value which can be displayed on a dashboard. */
public final class StatValKey extends PrefKey
{
	private static final String COUNT_KEY = "count";
	private static final String WORK_RATIO_KEY = "workratio";

	private static final String SIGMA_PREFIX = "agg";
	private static final String SLA_PREFIX = "sla";
	private static final String CUSTOM_VALUE_PREFIX = "cv";
	private static final String CUSTOM_RATIO_PREFIX = "cr";
	private static final String CUSTOM_ISSUE_PREFIX = "civ";

	private StatValKey(String key)
	{
		super(key);
	}

	private StatValKey(String... components)
	{
		super(components);
	}

	//
	// Static IDs:
	//

	/** A count value (or any value presumed to be an integer). */
	public static final StatValKey COUNT = new StatValKey(COUNT_KEY);
	/** A work ratio value. */
	public static final StatValKey WORK_RATIO = new StatValKey(WORK_RATIO_KEY);

	public static Optional<StatValKey> parse(@Nullable String keyString)
	{
		// A null string or one that fails isValidPrefKey gives empty. "count" and "workratio" come
		// back as the shared COUNT and WORK_RATIO instances, so parsing never makes a second copy
		// of those two keys.
		return Optional.ofNullable(keyString).filter(PrefKey::isValidPrefKey).map(key -> {
			if(COUNT_KEY.equals(key))
				return COUNT;
			if(WORK_RATIO_KEY.equals(key))
				return WORK_RATIO;
			return new StatValKey(key);
		});
	}

	//
	// Prefixed IDs:
	//

	/** Creates a new value key for a field sum value. */
	public static StatValKey sigmaSum(FieldSumStatVal base)
	{
		// The key is the "agg" prefix followed by the base value's own key string, so getSigmaVal
		// can parse the base key back out.
		return new StatValKey(SIGMA_PREFIX, base.getKey().keyString());
	}

	/** Creates a new value key for a field sum value. */
	public static StatValKey sigmaSum(NavigableField field)
	{
		// SUM sits between the prefix and the field id, so this key has the same tail as
		// formula(SUM, field), just with "agg" in front.
		return new StatValKey(SIGMA_PREFIX, FormulaKey.SUM.keyString, field.getId());
	}

	/** Creates a new value key for an SLA statistic. */
	public static StatValKey sla(SlaValueKey slaValueKey)
	{
		return new StatValKey(SLA_PREFIX, slaValueKey.keyString);
	}

	/** Creates a new value key for a base value derived from a field. */
	public static StatValKey formula(FormulaKey formula, NavigableField field)
	{
		return new StatValKey(formula.keyString, field.getId());
	}

	/** Creates a new value key for a base value derived from a field key. */
	public static StatValKey formula(FormulaKey formula, JiraFieldKey fieldKey)
	{
		return new StatValKey(formula.keyString, fieldKey.keyString);
	}

	/** Creates a new value key for a base value derived from a worklog attribute. */
	public static StatValKey formula(FormulaKey formula, WorklogAttribute attr)
	{
		return new StatValKey(formula.keyString, attr.getWorklogAttrKey().keyString);
	}

	/** Creates a new {@link StatValKey} prefixed with the plugin and feature keys. */
	public static StatValKey plugin(RichPluginKey plugin, RichFeatureKey feature, StatValKey valueKey)
	{
		// The literal "qoti" must match the prefix tested in isQotiPluginVal and
		// getQotiPluginValKey. Each level of this nesting is unwrapped by one getter.
		return new StatValKey("qoti", plugin.keyString, feature.keyString, valueKey.keyString);
	}

	public static StatValKey custom(CustomValue customValue)
	{
		return custom(customValue.getId());
	}

	public static StatValKey custom(Integer customValueId)
	{
		return new StatValKey(CUSTOM_VALUE_PREFIX, customValueId.toString());
	}

	public static StatValKey customIssue(CustomValue customValue)
	{
		// Uses the "civ" prefix, which none of the accessors in this class read back.
		return new StatValKey(CUSTOM_ISSUE_PREFIX, customValue.getId().toString());
	}

	public static StatValKey customRatio(Integer customRatioId)
	{
		return new StatValKey(CUSTOM_RATIO_PREFIX, customRatioId.toString());
	}

	public static StatValKey customRatio(CustomRatio customRatio)
	{
		return new StatValKey(CUSTOM_RATIO_PREFIX, customRatio.getId().toString());
	}

	//
	// Prefixes:
	//

	public boolean isQotiPluginVal()
	{
		return hasPrefix("qoti");
	}

	public Optional<StatValKey> getQotiPluginValKey()
	{
		// The remainder is parsed again as a full key, so nested plugin keys come apart one level
		// per call.
		return stringAfterPrefix("qoti").flatMap(str -> parse(str));
	}

	public boolean isRichPluginVal(RichPluginKey pluginKey)
	{
		return hasPrefix(pluginKey);
	}

	public Optional<StatValKey> getRichPluginValKey(RichPluginKey pluginKey)
	{
		return stringAfterPrefix(pluginKey).flatMap(str -> parse(str));
	}

	public boolean isRichFeatureVal(RichFeatureKey featureKey)
	{
		return hasPrefix(featureKey);
	}

	public Optional<StatValKey> getRichFeatureVal(RichFeatureKey featureKey)
	{
		return stringAfterPrefix(featureKey).flatMap(str -> parse(str));
	}

	public boolean isSigmaVal()
	{
		return hasPrefix(SIGMA_PREFIX);
	}

	public Optional<StatValKey> getSigmaVal()
	{
		return stringAfterPrefix(SIGMA_PREFIX).flatMap(str -> parse(str));
	}

	public boolean isFormulaVal(FormulaKey formulaKey)
	{
		return hasPrefix(formulaKey);
	}

	public Optional<WorklogAttrKey> getFormulaValWorklogKey(FormulaKey formulaKey)
	{
		return stringAfterPrefix(formulaKey).flatMap(str -> WorklogAttrKey.parse(str));
	}

	public Optional<JiraFieldKey> getFormulaValFieldKey(FormulaKey formulaKey)
	{
		return stringAfterPrefix(formulaKey).flatMap(str -> JiraFieldKey.parse(str));
	}

	public boolean isSlaFieldVal()
	{
		return hasPrefix(SLA_PREFIX);
	}

	public Optional<SlaValueKey> getSlaValueKey()
	{
		return stringAfterPrefix(SLA_PREFIX).flatMap(str -> SlaValueKey.parse(str));
	}

	public boolean isCustomVal()
	{
		// This is more than a prefix check. If tryParseInt gives null, Optional.map returns empty,
		// so a "cv" key only counts when its suffix yields a number.
		return getCustomValId().isPresent();
	}

	public Optional<Integer> getCustomValId()
	{
		return stringAfterPrefix(CUSTOM_VALUE_PREFIX).map(Utils::tryParseInt);
	}

	public boolean isCustomRatio()
	{
		return getCustomRatioId().isPresent();
	}

	public Optional<Integer> getCustomRatioId()
	{
		return stringAfterPrefix(CUSTOM_RATIO_PREFIX).map(Utils::tryParseInt);
	}
}
