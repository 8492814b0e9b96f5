/*
 * Carries an optional lower and upper date bound as raw strings, read from and written to JSON as
 * "since" and "until" by both Jackson versions. Null bounds are left out of the output.
 */
package com.ixderix.rf.web.rest.beans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class DateBoundsBean extends ReflectionToString
{
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("since")
	@com.fasterxml.jackson.annotation.JsonProperty("since")
	@JsonInclude(value=JsonInclude.Include.NON_NULL)
	public final @Nullable String lowerBound;
	
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("until")
	@com.fasterxml.jackson.annotation.JsonProperty("until")
	@JsonInclude(value=JsonInclude.Include.NON_NULL)
	public final @Nullable String upperBound;
	
	@JsonCreator
	@com.fasterxml.jackson.annotation.JsonCreator
	public DateBoundsBean(@JsonProperty("since") @com.fasterxml.jackson.annotation.JsonProperty("since") @Nullable String lowerBound, @JsonProperty("until") @com.fasterxml.jackson.annotation.JsonProperty("until") @Nullable String upperBound)
	{
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}
	
	/**
	 * Ignored by JSON so no "empty" property is written; only null counts as absent, so an empty
	 * string still makes the bean non-empty.
	 */
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public boolean isEmpty()
	{
		return (null == lowerBound) && (null == upperBound);
	}
}
