/*
 * Defines the common base for dashboard statistic values: each one holds a key, value type, tally
 * and format fixed at construction, while subclasses supply the source, total type, name and CSS
 * class. Equality and hash code depend only on the key, so two values with equal keys count as one
 * in sets and maps whatever their tallies. The map and test helpers let a caller configure a
 * visitor builder through a callback, then dispatch the built visitor through the subclass's
 * visit.
 */
package com.ixderix.rf.stats.vals;

import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.issue.AggFieldSumStatVal;
import com.ixderix.rf.stats.vals.tally.StatValTally;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.web.rest.beans.gadget.StatValFormatBean;

import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.Nullable;

/** Represents a single value which can be displayed in any statistics dashboard. */
public abstract class StatisticValue extends ReflectionToString
{
	private final StatValKey key;
	private final ValueType type;
	private final StatValTally tally;
	private final StatValFormat format;

	protected StatisticValue(StatValKey key, ValueType type, StatValTally tally, StatValFormat format)
	{
		this.key = key;
		this.type = type;
		this.tally = tally;
		this.format = format;
	}

	/**
	 * @return the ID/key of this statistic value.
	 */
	public final StatValKey getKey()
	{
		return key;
	}

	/**
	 * @return the type of value represented by this statistic value.
	 */
	public final ValueType getValueType()
	{
		return type;
	}

	/** Returns {@code true} if this {@link StatisticValue} is an aggregate (sigma) field sum value. */
	public final boolean isSigma()
	{
		// Sigma is decided by runtime type, not by key or total type, so only AggFieldSumStatVal
		// instances and its subclasses answer true.
		return this instanceof AggFieldSumStatVal;
	}

	public abstract ValueSource getValueSource();

	public abstract TotalType getTotalType();

	public abstract Msg getName();

	public abstract String getCssClass();

	public Optional<String> optCssColor()
	{
		return Optional.empty();
	}

	public StatValFormat getFormat()
	{
		return format;
	}

	public final StatValTally getTally()
	{
		return tally;
	}

	public StatValFormatBean getFormatBean()
	{
		return format.getStatValFormatBean();
	}

	@Override
	public final boolean equals(@Nullable Object obj)
	{
		if(this == obj)
		{
			return true;
		}
		if(obj instanceof StatisticValue)
		{
			StatisticValue other = (StatisticValue) obj;
			// Type, tally and format are ignored here, matching hashCode, which also uses only the
			// key.
			return this.getKey().equals(other.getKey());
		}
		return false;
	}

	@Override
	public final int hashCode()
	{
		return getKey().hashCode();
	}

	public abstract <T> T visit(StatValVisitor<T> visitor);

	public final <T> T map(Consumer<StatValVisitor.VisitorBuilder<T>> consumer)
	{
		StatValVisitor.VisitorBuilder<T> builder = new StatValVisitor.VisitorBuilder<>();
		consumer.accept(builder);
		// The consumer must finish configuring the builder before build is called, since the
		// visitor is built once and then dispatched.
		return visit(builder.build());
	}

	public final boolean test(Consumer<StatValVisitor.PredicateBuilder> consumer)
	{
		StatValVisitor.PredicateBuilder builder = new StatValVisitor.PredicateBuilder();
		consumer.accept(builder);
		// Unboxing the Boolean means a null visitor result would throw NullPointerException here.
		return visit(builder.build()).booleanValue();
	}
}
