/*
 * Presents a rich queue definition, which may be absent, together with its hit count. With an
 * empty Optional, name, id, jql and cssColor are all null, but the hit count is still built.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.queue.RichQueueDef;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;
import org.eclipse.jdt.annotation.Nullable;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

public class RichQueueBean extends ReflectionToString
{
	@JsonProperty("name")
	@com.fasterxml.jackson.annotation.JsonProperty("name")
	public final @Nullable String name;

	@JsonProperty("id")
	@com.fasterxml.jackson.annotation.JsonProperty("id")
	public final @Nullable Integer id;

	/**
	 * NON_EMPTY drops both null and empty strings, so an absent queue or blank JQL produces no
	 * "jql" property.
	 */
	@JsonSerialize(include = Inclusion.NON_EMPTY)
	@JsonProperty("jql")
	@com.fasterxml.jackson.annotation.JsonProperty("jql")
	@JsonInclude(NON_EMPTY)
	public final @Nullable String jql;

	@JsonSerialize(include = Inclusion.NON_NULL)
	@JsonProperty("cssColor")
	@com.fasterxml.jackson.annotation.JsonProperty("cssColor")
	@JsonInclude(NON_NULL)
	public final @Nullable String cssColor;

	@JsonProperty("hitCount")
	@com.fasterxml.jackson.annotation.JsonProperty("hitCount")
	public final @Nullable HitCountsBean hitCount;

	public RichQueueBean(final Optional<RichQueueDef> richQueueDef, final long hitCount, final RequestCtx ctx)
	{
		this.name = richQueueDef.map(RichQueueDef::getName).orElse(null);
		this.id = richQueueDef.map(RichQueueDef::getId).orElse(null);
		// StringUtils.trim returns null for null. JQL made only of spaces trims to "" and is then
		// omitted by NON_EMPTY.
		this.jql = StringUtils.trim(richQueueDef.map(RichQueueDef::getJql).orElse(null));
		this.cssColor = richQueueDef.map(RichQueueDef::getColor).orElse(null);
		// The cast to Long picks the HitCountsBean.of overload whose second parameter is a Long
		// and passes null for it.
		this.hitCount = HitCountsBean.of(hitCount, (Long) null, ctx.i18n);
	}
}
