/*
 * Captures a smart filter's id, its name, and whether its tag types include colors and labels,
 * serialized as "id", "name", "hasColors" and "hasLabels". Values are read once in the
 * constructor, so later changes to the definition do not show here.
 */
package com.ixderix.rf.web.rest.beans;

import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonProperty;

public final class SmartFilterNameBean extends ReflectionToString
{
	@JsonProperty("id")
	@com.fasterxml.jackson.annotation.JsonProperty("id")
	public final long id;

	@JsonProperty("name")
	@com.fasterxml.jackson.annotation.JsonProperty("name")
	public final String name;

	@JsonProperty("hasColors")
	@com.fasterxml.jackson.annotation.JsonProperty("hasColors")
	public final boolean hasColors;

	@JsonProperty("hasLabels")
	@com.fasterxml.jackson.annotation.JsonProperty("hasLabels")
	public final boolean hasLabels;

	public SmartFilterNameBean(final SmartFilterDef smartFilter)
	{
		this.id = smartFilter.getId().intValue();
		this.name = smartFilter.getName();
		this.hasColors = smartFilter.getTagTypes().hasColors();
		this.hasLabels = smartFilter.getTagTypes().hasLabels();
	}
}
