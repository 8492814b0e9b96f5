/*
 * Builds Total row values that roll a base value up into a sum, average, minimum or maximum. The
 * first basedOn turns a running StatValSum into the matching tally and then delegates to the
 * second, which picks the formula key, localized name and format for the total type and derives
 * the total's key from the base value's field. Both return empty when the base value does not
 * allow the requested total type, and count, ratio or sigma totals raise AssertionError. These
 * values cannot be visited, since visit always throws.
 */
package com.ixderix.rf.stats.vals;

import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboards;
import com.ixderix.rf.stats.base.BaseValKey;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.base.JiraFieldKey;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.tally.StatValAvg;
import com.ixderix.rf.stats.vals.tally.StatValMax;
import com.ixderix.rf.stats.vals.tally.StatValMin;
import com.ixderix.rf.stats.vals.tally.StatValSum;
import com.ixderix.rf.stats.vals.tally.StatValTally;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

/** Base type for any values which are "rolled-up" such that they represent a Total row value. */
public class TotalRowValue extends StatisticValue
{
	private static final String CSS_CLASS = "qrf-total-value";

	private final ValueSource source;
	private final TotalType total;
	private final Msg name;

	protected TotalRowValue(StatValKey key, ValueType type, StatValTally tally, StatValFormat format, ValueSource source, TotalType total, Msg name)
	{
		super(key, type, tally, format);

		this.source = source;
		this.total = total;
		this.name = name;
	}

	/** Returns a Total row value for the given {@code baseValue}. */
	public static Optional<TotalRowValue> basedOn(BaseValue baseValue, TotalType totalType, StatValSum<?> statValSum)
	{
		// Checked before the switch so that a disallowed type returns empty instead of reaching
		// the AssertionError branch; the delegated overload repeats the check.
		if(!baseValue.getAllowedTotalTypes().contains(totalType))
		{
			return Optional.empty();
		}

		StatValTally totalValTally;
		switch(totalType)
		{
			case TOTAL_SUM:
				totalValTally = statValSum;
				break;
			case ISSUE_AVG:
				// For example, an allowed ISSUE_AVG builds a StatValAvg from the sum, and the
				// second overload then gives it the AVG formula key, the avg message and the
				// averages format.
				totalValTally = new StatValAvg(statValSum);
				break;
			case MIN_VALUE:
				totalValTally = StatValMin.unfiltered(statValSum);
				break;
			case MAX_VALUE:
				totalValTally = StatValMax.unfiltered(statValSum);
				break;
			case TOTAL_COUNT:
			case TOTAL_RATIO:
			case SIGMA_SUM:
			default:
				throw new AssertionError(baseValue);
		}

		return basedOn(baseValue, totalType, totalValTally);
	}

	public static Optional<TotalRowValue> basedOn(BaseValue baseValue, TotalType totalType, StatValTally totalValTally)
	{
		if(!baseValue.getAllowedTotalTypes().contains(totalType))
		{
			return Optional.empty();
		}

		Msg baseName = baseValue.getName();
		StatValFormat baseFormat = baseValue.getFormat();

		FormulaKey formulaKey;
		Msg totalValName;
		StatValFormat totalValFormat;
		switch(totalType)
		{
			case TOTAL_SUM:
				formulaKey = FormulaKey.SUM;
				totalValName = Msg.text("com.ixderix.qrf.value.total.name", baseName);
				// A sum keeps the base format unchanged, while the other total types ask the base
				// format for an adjusted variant.
				totalValFormat = baseFormat;
				break;
			case ISSUE_AVG:
				formulaKey = FormulaKey.AVG;
				totalValName = Msg.text("com.ixderix.qrf.value.avg.name", baseName);
				totalValFormat = baseFormat.forAverages();
				break;
			case MIN_VALUE:
				formulaKey = FormulaKey.MIN;
				totalValName = Msg.text("com.ixderix.qrf.value.min.name", baseName);
				totalValFormat = baseFormat.forMinValue();
				break;
			case MAX_VALUE:
				formulaKey = FormulaKey.MAX;
				totalValName = Msg.text("com.ixderix.qrf.value.max.name", baseName);
				totalValFormat = baseFormat.forMaxValue();
				break;
			case TOTAL_COUNT:
			case TOTAL_RATIO:
			case SIGMA_SUM:
			default:
				throw new AssertionError(baseValue);
		}

		// retrieve the field that the given baseValue is based upon (derived from a field here):
		Optional<JiraFieldKey> fieldKey;
		// Service Desk request feedback keys nest the field key under the qoti, plugin and feature
		// prefixes, so each layer is unwrapped in that order, and a mismatch at any layer raises
		// AssertionError.
		if(baseValue.getKey().isRichPluginVal(RichPluginKey.RF_SERVICE_DESK))
		{
			BaseValKey key = baseValue.getKey();
			fieldKey = key.getQotiPluginValKey().orElseThrow(() -> new AssertionError(key))
					.getRichPluginValKey(RichPluginKey.RF_SERVICE_DESK).orElseThrow(() -> new AssertionError("Unexpected plugin key: "+key))
					.getRichFeatureVal(ServiceDeskDashboards.REQUEST_FEEDBACK_FEATURE).orElseThrow(() -> new AssertionError("Unrecognized RFSD feature key: "+key))
					.getJiraFieldKey();
		}
		else
		{
			fieldKey = baseValue.getKey().getJiraFieldKey();
		}
		// Any plugin prefix is dropped, so a request feedback total gets a plain formula key such
		// as AVG plus the field key; a base value with no field key raises AssertionError.
		StatValKey totalValKey = fieldKey.map(fk -> StatValKey.formula(formulaKey, fk)).orElseThrow(() -> new AssertionError(baseValue));

		// Value type and source are copied from the base value, while the tally, format, name and
		// total type come from the steps above.
		TotalRowValue totalVal = new TotalRowValue(totalValKey, baseValue.getValueType(), totalValTally, totalValFormat, baseValue.getValueSource(), totalType, totalValName);
		return Optional.of(totalVal);
	}

	@Override
	public ValueSource getValueSource()
	{
		return source;
	}

	@Override
	public TotalType getTotalType()
	{
		return total;
	}

	@Override
	public Msg getName()
	{
		return name;
	}

	@Override
	public String getCssClass()
	{
		return CSS_CLASS;
	}

	@Override
	public <T> T visit(StatValVisitor<T> visitor)
	{
		// Total row values are never dispatched through visitors, so map and test inherited from
		// StatisticValue also throw on them.
		throw new AssertionError(visitor+" @ "+this);
	}
}
