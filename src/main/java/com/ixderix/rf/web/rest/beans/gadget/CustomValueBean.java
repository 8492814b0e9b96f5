/*
 * Describes a custom value to the gadget as JSON: id, label, base value info, total type key,
 * optional color, value and stat-value formats, and the JQL of its value filter. The first of
 * factory works out the parts that need the request context or the JQL helper and hands them to
 * the private constructor. The second of only unwraps a stat value to its CustomValue and
 * delegates.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.value.CustomValue;
import com.ixderix.rf.config.filters.value.CustomValueColor;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.stats.vals.CustomStatVal;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.info.BaseValueInfoBean;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class CustomValueBean extends ReflectionToString {

	@JsonProperty("id") @com.fasterxml.jackson.annotation.JsonProperty("id") public final Integer id;
	@JsonProperty("label") @com.fasterxml.jackson.annotation.JsonProperty("label") public final String label;
	@JsonProperty("baseValue") @com.fasterxml.jackson.annotation.JsonProperty("baseValue") public final BaseValueInfoBean baseValue;
	@JsonProperty("totalType") @com.fasterxml.jackson.annotation.JsonProperty("totalType") public final String totalType;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("cssColor") @com.fasterxml.jackson.annotation.JsonProperty("cssColor") @JsonInclude(JsonInclude.Include.NON_NULL) @Nullable public final ValidColor cssColor;
	@JsonProperty("format") @com.fasterxml.jackson.annotation.JsonProperty("format") public final ValueFormatBean format;
	@JsonProperty("statValFormat") @com.fasterxml.jackson.annotation.JsonProperty("statValFormat") public final StatValFormatBean statValFormat;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("filterJql") @com.fasterxml.jackson.annotation.JsonProperty("filterJql") @JsonInclude(JsonInclude.Include.NON_NULL) @Nullable public final String filterJql;

	private CustomValueBean(CustomValue customValue, BaseValueInfoBean baseValue, @Nullable String filterJql, ValueFormatBean valueFormatBean) {
		this.id = customValue.getId();
		this.label = customValue.getLabel();
		this.baseValue = baseValue;
		// totalType is sent as its key string, not as the enum.
		this.totalType = customValue.getTotalType().getKey();
		// No custom color leaves this null, so the NON_NULL inclusion omits cssColor.
		this.cssColor = customValue.getCustomColor().map(CustomValueColor.CustomCssColor::getCssColor).orElse(null);
		this.filterJql = filterJql;
		this.format = valueFormatBean;
		this.statValFormat = customValue.getFormat().getStatValFormatBean();
	}
	
	public static CustomValueBean of(CustomValue customValue, JqlHelper jql, RequestCtx ctx) {
		// The JQL is kept only when the filter input has a parsed clause and the text sanitized
		// for the request's user is not blank; a clause rendered as "  " becomes null through
		// trimToNull, so filterJql is left out of the JSON.
		@Nullable String filterJql = Optional.ofNullable(customValue.getValueFilter().getInput().parsedClause)
				.map(clause -> jql.getSanitizedClauseJql(clause, ctx.user))
				.map(StringUtils::trimToNull).orElse(null);
		// Base value info and the value format are resolved for ctx here, while the constructor
		// reads the stat-value format straight from the value's format without any context.
		return new CustomValueBean(customValue, BaseValueInfoBean.of(customValue.getBaseValue(), ctx), filterJql, customValue.getFormat().toJson(ctx));
	}
	
	public static CustomValueBean of(CustomStatVal customStatVal, JqlHelper jql, RequestCtx ctx) {
		return of(customStatVal.getCustomValue(), jql, ctx);
	}
		
}
