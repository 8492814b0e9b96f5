/*
 * Wraps a BaseValue with its name and format resolved once for the request, and exposes key, name,
 * format, source, value type, axis type, total types and an optional field ID as JSON. Every JSON
 * annotation appears in both its Jackson 1 and Jackson 2 form, so either mapper produces the same
 * properties. The getters other than name and format read the wrapped value on each call. Natural
 * ordering sorts by source, then value type, then name, then key string.
 */
package com.ixderix.rf.web.rest.beans.info;

import com.atlassian.jira.issue.fields.Field;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.stats.base.BaseValKey;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.series.AxisType;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.gadget.ValueFormatBean;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Only the first five properties get a fixed order; axisType, totalTypes and fieldId follow them
 * in the mapper's own order.
 */
@JsonPropertyOrder({ "key", "name", "format", "source", "valueType" })
@com.fasterxml.jackson.annotation.JsonPropertyOrder({ "key", "name", "format", "source", "valueType" })
public final class BaseValueInfoBean extends ReflectionToString implements Comparable<BaseValueInfoBean> {
	// Delegates to compareTo, for APIs that take a Comparator instead of relying on natural
	// ordering.
	public static final Comparator<BaseValueInfoBean> COMPARATOR = BaseValueInfoBean::compareTo;

	// The whole value is hidden; only the pieces chosen by the annotated getters reach the JSON.
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	private final BaseValue value;
	// Ignored on the field so that "name" is written only through getName.
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	private final String name;
	private final ValueFormatBean format;

	private BaseValueInfoBean(BaseValue value, String name, ValueFormatBean format) {
		this.value = value;
		this.name = name;
		this.format = format;
	}

	// Name and format are resolved here with ctx, so later getters need no context. Because
	// compareTo uses this name, beans built with different contexts can sort differently.
	public static BaseValueInfoBean of(BaseValue value, RequestCtx ctx) {
		return new BaseValueInfoBean(value, value.getName().get(ctx), value.getFormat().toJson(ctx));
	}

	@JsonProperty("key")
	@com.fasterxml.jackson.annotation.JsonProperty("key")
	public BaseValKey getKey() {
		return value.getKey();
	}

	@JsonProperty("name")
	@com.fasterxml.jackson.annotation.JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("format")
	@com.fasterxml.jackson.annotation.JsonProperty("format")
	public ValueFormatBean getFormat() {
		return format;
	}

	@JsonProperty("source")
	@com.fasterxml.jackson.annotation.JsonProperty("source")
	public ValueSource getSource() {
		return value.getValueSource();
	}

	@JsonProperty("valueType")
	@com.fasterxml.jackson.annotation.JsonProperty("valueType")
	public ValueType getValueType() {
		return value.getValueType();
	}
	
	@JsonProperty("axisType")
	@com.fasterxml.jackson.annotation.JsonProperty("axisType")
	public AxisType getAxisType() {
		return value.getAxisType();
	}

	@JsonProperty("totalTypes")
	@com.fasterxml.jackson.annotation.JsonProperty("totalTypes")
	public Map<String,@Nullable ?> getTotalTypes() {
		// An empty default total becomes null, so "initial" is written as null rather than left
		// out.
		final TotalType defaultTotal = value.optDefaultTotalType().orElse(null);
		final List<TotalType> allowedTotals = value.getAllowedTotalTypes();
		// Checked only when assertions are enabled: a default total must be one of the allowed
		// totals.
		assert null == defaultTotal || allowedTotals.contains(defaultTotal) : value;
		// HashMap is used because it accepts the null "initial" value, e.g.
		// {"allowed":[...],"initial":null}. Its key order is not fixed.
		final Map<String,@Nullable Object> map = new HashMap<String,@Nullable Object>();
		map.put("allowed", allowedTotals);
		map.put("initial", defaultTotal);
		return map;
	}

	// fieldId is left out of the JSON when the value has no field, under both Jackson versions.
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("fieldId")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@com.fasterxml.jackson.annotation.JsonProperty("fieldId")
	public @Nullable String getFieldId() {
		return value.optField().map(Field::getId).orElse(null);
	}

	// Each step returns as soon as it finds a difference. The name step is a case-sensitive String
	// comparison, so "Zeta" sorts before "alpha". The key string breaks ties between beans that
	// share source, type and name.
	@Override
	public int compareTo(BaseValueInfoBean o) {
		// source
		final int srcCmp = this.getSource().compareTo(o.getSource());
		if (0 != srcCmp) {
			return srcCmp;
		}
		// valueType
		final int lvCmp = this.getValueType().compareTo(o.getValueType());
		if (0 != lvCmp) {
			return lvCmp;
		}
		// name
		final int nmCmp = this.name.compareTo(o.name);
		if (0 != nmCmp) {
			return nmCmp;
		}
		// key string
		final int ksCmp = this.getKey().keyString().compareTo(o.getKey().keyString());
		return ksCmp;
	}

}
