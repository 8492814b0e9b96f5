/*
 * Serializes the lower and upper date bounds of a set of time intervals, both as split-clause rows
 * and as serialized clauses. Every `of` overload ends in the core factory that takes a DateMapper,
 * TimeIntervals and a reversed flag. The other overloads take the mapper and intervals from an
 * axis or a BoundsKey, set reversed from a DESCENDING sort direction, or default it to false. The
 * core factory reverses all four bound arrays together, then uses the private Builder so that a
 * direction is set only for FixedTimeIntervals.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.stats.axis.SingleDateStatAxis;
import com.ixderix.rf.stats.base.StatAxisSortDirection;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.DateMapperKey;
import com.ixderix.rf.stats.date.FixedTimeIntervals;
import com.ixderix.rf.stats.date.TimeDirection;
import com.ixderix.rf.stats.date.TimeIntervals;
import com.ixderix.rf.stats.date.TimeSlice;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

public class TimeIntervalsBoundsBean extends ReflectionToString
{
	@JsonProperty( "dateMapperKey" )
	@com.fasterxml.jackson.annotation.JsonProperty( "dateMapperKey" )
	public final DateMapperKey dateMapperKey;
	
	@JsonProperty( "frequency" )
	@com.fasterxml.jackson.annotation.JsonProperty( "frequency" )
	public final TimeSlice frequency;
	
	/**
	 * Stays null unless the intervals are FixedTimeIntervals.
	 */
	@JsonProperty( "direction" )
	@com.fasterxml.jackson.annotation.JsonProperty( "direction" )
	public @Nullable TimeDirection direction;
	
	/**
	 * Filled from the intervals' count.
	 */
	@JsonProperty( "duration" )
	@com.fasterxml.jackson.annotation.JsonProperty( "duration" )
	public final int duration;
	
	/**
	 * True when all four bound arrays were reversed into descending order.
	 */
	@JsonProperty( "reversed" )
	@com.fasterxml.jackson.annotation.JsonProperty( "reversed" )
	public final boolean reversed;
	
	/**
	 * One row per interval bound, each row made by SplitClauseBean.union from one union returned
	 * by the date mapper.
	 */
	@JsonProperty( "lowerBounds" )
	@com.fasterxml.jackson.annotation.JsonProperty( "lowerBounds" )
	public final SplitClauseBean [] @Nullable [] lowerBounds;
	
	@JsonProperty( "upperBounds" )
	@com.fasterxml.jackson.annotation.JsonProperty( "upperBounds" )
	public final SplitClauseBean [] @Nullable [] upperBounds;
	
	/**
	 * Lies parallel to lowerBounds and is reversed together with it, so equal indexes describe the
	 * same interval.
	 */
	@JsonProperty( "lowerBoundsClauses" )
	@com.fasterxml.jackson.annotation.JsonProperty( "lowerBoundsClauses" )
	public final SerializedQueryBean.SerializedClause [] lowerBoundsClauses;
	
	@JsonProperty( "upperBoundsClauses" )
	@com.fasterxml.jackson.annotation.JsonProperty( "upperBoundsClauses" )
	public final SerializedQueryBean.SerializedClause [] upperBoundsClauses;
	
	protected TimeIntervalsBoundsBean( DateMapperKey dateMapperKey,
		TimeSlice frequency, @Nullable TimeDirection direction,
		int duration, boolean reversed,
		SplitClauseBean [] @Nullable [] lowerBounds,
		SplitClauseBean [] @Nullable [] upperBounds,
		SerializedQueryBean.SerializedClause [] lowerBoundsClauses,
		SerializedQueryBean.SerializedClause [] upperBoundsClauses )
	{
		this.dateMapperKey = dateMapperKey;
		this.frequency = frequency;
		this.direction = direction;
		this.duration = duration;
		this.reversed = reversed;
		this.lowerBounds = lowerBounds;
		this.upperBounds =  upperBounds;
		this.lowerBoundsClauses = lowerBoundsClauses;
		this.upperBoundsClauses = upperBoundsClauses;
	}
	
	/**
	 * Takes every required value in its constructor and leaves direction optional, so build passes
	 * null for direction unless withDirection was called first.
	 */
	private static class Builder
	{
		private final DateMapperKey dateMapperKey;
		private final TimeSlice frequency;
		private @Nullable TimeDirection direction;
		private final int duration;
		private final boolean reversed;
		private final SplitClauseBean [] @Nullable [] lowerBounds;
		private final SplitClauseBean [] @Nullable [] upperBounds;
		private final SerializedQueryBean.SerializedClause [] lowerBoundsClaues;
		private final SerializedQueryBean.SerializedClause [] upperBoundsClauses;
		
		Builder( DateMapperKey dateMapperKey, TimeSlice frequency,
			int duration, boolean reversed,
			SplitClauseBean [] @Nullable [] lowerBounds,
			SplitClauseBean [] @Nullable [] upperBounds,
			SerializedQueryBean.SerializedClause [] lowerBoundsClauses,
			SerializedQueryBean.SerializedClause [] upperBoundsClauses )
		{
			this.dateMapperKey = dateMapperKey;
			this.frequency = frequency;
			this.duration = duration;
			this.reversed = reversed;
			this.lowerBounds = lowerBounds;
			this.upperBounds =  upperBounds;
			this.lowerBoundsClaues = lowerBoundsClauses;
			this.upperBoundsClauses = upperBoundsClauses;
		}
		
		TimeIntervalsBoundsBean build()
		{
			return new TimeIntervalsBoundsBean( dateMapperKey, frequency, direction, duration,
				reversed, lowerBounds, upperBounds, lowerBoundsClaues, upperBoundsClauses
				);
		}
		
		public Builder withDirection( TimeDirection direction )
		{
			this.direction = direction;
			return this;
		}
		
	}
	
	/**
	 * Core factory that every other overload reaches; each union of bounds is turned into a
	 * SplitClauseBean row for the requesting user.
	 */
	public static TimeIntervalsBoundsBean of( DateMapper dateMapper, TimeIntervals intervals,
		boolean reversed, JqlHelper jql, RequestCtx ctx )
	{
		// Get splitClause bound arrays
		SplitClauseBean [] @Nullable [] lowerBounds = Arrays.stream( dateMapper.getLowerBounds( intervals ) )
			.map( union -> SplitClauseBean.union( union, jql, ctx.user ) )
			.toArray( SplitClauseBean [][]::new );
		SplitClauseBean [] @Nullable [] upperBounds = Arrays.stream( dateMapper.getUpperBounds( intervals ) )
			.map( union -> SplitClauseBean.union( union, jql, ctx.user ) )
			.toArray( SplitClauseBean [][]::new );
			
			// serialized date clauses
		SerializedQueryBean.SerializedClause [] lowerBoundClauses = dateMapper.getLowerBoundsClauses( intervals, jql,
			ctx.user );
		SerializedQueryBean.SerializedClause [] upperBoundClauses = dateMapper.getUpperBoundsClauses( intervals, jql,
			ctx.user );
			
		// reverse if sort direction is DESCENDING
		if ( reversed )
		{
			// All four arrays are reversed together so index i still refers to the same interval
			// in each. For intervals Jan, Feb, Mar sorted descending, every array becomes Mar,
			// Feb, Jan; reversing only some of them would pair one month's clauses with another
			// month's.
			ArrayUtils.reverse( lowerBounds );
			ArrayUtils.reverse( upperBounds );
			ArrayUtils.reverse( lowerBoundClauses );
			ArrayUtils.reverse( upperBoundClauses );
		}
		
		Builder builder = new Builder( dateMapper.getDateMapperKey(),
			intervals.getFrequency(), intervals.getCount(), reversed,
			lowerBounds, upperBounds, lowerBoundClauses, upperBoundClauses );
		// Only fixed intervals expose a direction, so other interval types leave it null.
		if ( intervals instanceof FixedTimeIntervals )
			return builder.withDirection( ((FixedTimeIntervals)intervals).getDirection() )
				.build();
		else return builder.build();
	}
	
	/**
	 * Handles reverse bounds generation.
	 */
	public static TimeIntervalsBoundsBean of( DateMapper dateMapper, TimeIntervals intervals,
		StatAxisSortDirection sortDirection,
		JqlHelper jql, RequestCtx ctx )
	{
		// Any value other than DESCENDING, including ascending, keeps the bounds in the mapper's
		// order.
		boolean reversed = StatAxisSortDirection.DESCENDING == sortDirection;
		return of( dateMapper, intervals, reversed, jql, ctx );
	}
	
	/**
	 * Does not handle reverse automatically.
	 */
	public static TimeIntervalsBoundsBean of( DateMapper dateMapper, TimeIntervals intervals,
		JqlHelper jql, RequestCtx ctx )
	{
		return of( dateMapper, intervals, false, jql, ctx );
	}
	
	public static TimeIntervalsBoundsBean of( SingleDateStatAxis dateStatAxis,
		boolean reversed, JqlHelper jql, RequestCtx ctx )
	{
		return of( dateStatAxis.getDateMapper(), dateStatAxis.getIntervals(), reversed, jql, ctx );
	}
	
	public static TimeIntervalsBoundsBean of( SingleDateStatAxis dateStatAxis,
		StatAxisSortDirection sortDirection, JqlHelper jql, RequestCtx ctx )
	{
		boolean reversed = StatAxisSortDirection.DESCENDING == sortDirection;
		return of( dateStatAxis, reversed, jql, ctx );
	}
	
	public static TimeIntervalsBoundsBean of( SingleDateStatAxis dateStatAxis, JqlHelper jql,
		RequestCtx ctx )
	{
		return of( dateStatAxis, false, jql, ctx );
	}
	
	/**
	 * Rebuilds bounds from a key and honours the key's reversed flag.
	 */
	public static TimeIntervalsBoundsBean of( BoundsKey key, JqlHelper jql, RequestCtx ctx ) {
		return of( key.dateMapper, key.intervals, key.reversed, jql, ctx );
	}
	
	/**
	 * Bundles the core factory's inputs so one bounds request can be compared with or looked up
	 * against another.
	 */
	public static final class BoundsKey
	{
		public final DateMapper dateMapper;
		public final TimeIntervals intervals;
		public final boolean reversed;
		
		private BoundsKey( DateMapper dateMapper, TimeIntervals intervals, boolean reversed )
		{
			this.dateMapper = dateMapper;
			this.intervals = intervals;
			this.reversed = reversed;
		}
		
		public BoundsKey( SingleDateStatAxis axis, boolean reversed )
		{
			this( axis.getDateMapper(), axis.getIntervals(), reversed );
		}
		
		@Override
		public int hashCode()
		{
			// The hash uses only mapper and intervals. Keys that differ only in reversed share a
			// hash while equals still tells them apart, which keeps the hash consistent with
			// equals.
			return Objects.hash( this.dateMapper,
				this.intervals );
		}
		
		@Override
		public boolean equals( @Nullable Object obj )
		{
			if ( this == obj )
				return true;
			if ( obj == null )
				return false;
			if ( obj instanceof BoundsKey )
			{
				BoundsKey other = (BoundsKey)obj;
				// Keys are equal only when mapper, intervals and reversed all match.
				return this.dateMapper.equals( other.dateMapper )
					&& this.intervals.equals( other.intervals )
					&& this.reversed == other.reversed;
			}
			return false;
		}
	}
}
