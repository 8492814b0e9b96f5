/*
 * Describes a time grouping for the client as its date mapper key plus a display name localized
 * for the request.
 */
package com.ixderix.rf.web.rest.beans;

import com.ixderix.rf.stats.axis.SingleDateStatAxis;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.DateMapperKey;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import org.codehaus.jackson.annotate.JsonProperty;

public final class TimeTypeBean extends ReflectionToString
{
	@JsonProperty("key")
	@com.fasterxml.jackson.annotation.JsonProperty("key")
	public final DateMapperKey key;

	@JsonProperty("displayName")
	@com.fasterxml.jackson.annotation.JsonProperty("displayName")
	public final String displayName;

	private TimeTypeBean(final DateMapperKey key, final String label)
	{
		this.key = key;
		this.displayName = label;
	}

	public static TimeTypeBean of(final SingleDateStatAxis timeAxis, final RequestCtx ctx)
	{
		// Delegates to the mapper overload, so an axis and its own mapper yield equal content.
		return of(timeAxis.getDateMapper(), ctx);
	}

	public static TimeTypeBean of(final DateMapper dateMapper, final RequestCtx ctx)
	{
		// The label is resolved now; the bean keeps only the resulting text.
		return new TimeTypeBean(dateMapper.getDateMapperKey(), dateMapper.getDisplayName().get(ctx));
	}
}
