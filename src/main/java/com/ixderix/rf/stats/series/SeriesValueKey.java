package com.ixderix.rf.stats.series;

import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.sla.SlaType;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefKey;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Represents the statistic values, SLA's and custom values that we support for
 * use on JSON configuration for time series.  This class extends PrefKey so that
 * parsing a weird key yields an empty result rather than an exception.
 */
public final class SeriesValueKey extends PrefKey {
	/**
	 * Keys with these prefixes are routed to SLA or custom value handling, ahead of plain
	 * statistic value keys.
	 */
	private static final String SLA_PREFIX = "sla";
	private static final String CUSTOM_VAL_PREFIX = "cv";
	
	private SeriesValueKey(String key) {
		super(key);
	}
	
	/**
	 * This constructor doesn't test for parsing ability of components; the
	 * components are only used to determine the resulting keyString value.
	 */
	private SeriesValueKey(String... components) {
		super(components);
	}

	/**
	 * Try to parse SeriesValueKey instance from the given string, returning an empty optional
	 * when the supplied string would not validly construct.
	 */
	public static Optional<SeriesValueKey> parse(@Nullable String keyString) {
		// A null or invalid string gives an empty result, never an exception.
		return Optional.ofNullable(keyString).filter(PrefKey::isValidPrefKey).map(SeriesValueKey::new);
	}
	
	/**
	 * Create a SeriesValueKey for use with the given StatisticValue instance.
	 */
	public static SeriesValueKey ofStatVal(StatisticValue statVal) {
		// Checked only with assertions enabled. SLA field values must go through ofSlaType
		// instead.
		assert statVal.test(p -> p.notSlaField().elseTrue()) : statVal;
		return ofStatVal(statVal.getKey());
	}
	
	/**
	 * Create a SeriesValueKey for use with the given StatValKey instance.
	 * 
	 * <p>No further checking happens.
	 */
	public static SeriesValueKey ofStatVal(StatValKey statValKey) {
		return new SeriesValueKey(statValKey.keyString);
	}
	
	public static SeriesValueKey ofSlaType(SlaType slaType) {
		// Built from the prefix and the SLA type key, which getSlaType reads back.
		return new SeriesValueKey(SLA_PREFIX, slaType.keyString());
	}
	
	public boolean isSlaValue() {
		return hasPrefix(SLA_PREFIX);
	}

	public Optional<SlaType> getSlaType() {
		// Empty when the prefix is absent or the SLA type key is not recognised.
		return stringAfterPrefix(SLA_PREFIX).flatMap(SlaType::ofSlaTypeKey);
	}
	
	public boolean isCustomValue() {
		return hasPrefix(CUSTOM_VAL_PREFIX);
	}
	
	public boolean isIssueCount() {
		return keyString.equals(StatValKey.COUNT.keyString);
	}
	
	/**
	 * Inspect the keyString to extract an optionally present custom value ID, available only
	 * if we <em>are</em> applied to a custom value.
	 */
	public Optional<Integer> getCustomValueId() {
		// Empty when this is not a custom value key.
		return stringAfterPrefix(CUSTOM_VAL_PREFIX).map(Utils::tryParseInt);
	}
}
