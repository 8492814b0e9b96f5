/*
 * Pairs a special column type's key with its label, localized through the request context at
 * construction, exposed in JSON as "id" and "name".
 */
package com.ixderix.rf.web.rest.beans;

import com.ixderix.rf.config.filters.view.SpecialColumnType;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import org.codehaus.jackson.annotate.JsonProperty;

public class SpecialColumnNameBean extends ReflectionToString
{
	@JsonProperty("id")
	@com.fasterxml.jackson.annotation.JsonProperty("id")
	public final String id;

	@JsonProperty("name")
	@com.fasterxml.jackson.annotation.JsonProperty("name")
	public final String name;

	public SpecialColumnNameBean(final SpecialColumnType type, final RequestCtx ctx)
	{
		this.id = type.getKey();
		this.name = type.getLabel().get(ctx);
	}
}
