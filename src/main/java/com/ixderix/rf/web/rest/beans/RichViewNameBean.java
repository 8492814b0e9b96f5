/*
 * Copies a view definition's numeric id and name once, at construction, into a JSON object with
 * "id" and "name" keys.
 */
package com.ixderix.rf.web.rest.beans;

import com.ixderix.rf.config.filters.view.RichViewDef;

import org.codehaus.jackson.annotate.JsonProperty;

public class RichViewNameBean
{
	@JsonProperty("id")
	@com.fasterxml.jackson.annotation.JsonProperty("id")
	public final int id;

	@JsonProperty("name")
	@com.fasterxml.jackson.annotation.JsonProperty("name")
	public final String name;

	public RichViewNameBean(final RichViewDef richView)
	{
		this.id = richView.getId();
		this.name = richView.getName();
	}
}
