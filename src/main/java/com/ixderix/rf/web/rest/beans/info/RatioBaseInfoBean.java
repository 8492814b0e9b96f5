/*
 * Exposes a RatioBaseValue as JSON with a key, a name, an optional field ID and a value type. The
 * base name is resolved once in of. For constant values, getName appends the constant to it.
 * getConstantValue is hidden from the JSON and serves only to build that name.
 */
package com.ixderix.rf.web.rest.beans.info;

import com.atlassian.jira.issue.fields.Field;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.stats.base.BaseValKey;
import com.ixderix.rf.stats.base.RatioBaseValue;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class RatioBaseInfoBean extends ReflectionToString {

	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	private final RatioBaseValue baseValue;
	
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	private final String name;

	private RatioBaseInfoBean(RatioBaseValue baseValue, String name) {
		this.baseValue = baseValue;
		this.name = name;
	}

	/**
	 * Only the name needs ctx; every other property is read from the value when it is serialized.
	 */
	public static RatioBaseInfoBean of(RatioBaseValue value, RequestCtx ctx) {
		return new RatioBaseInfoBean(value, value.getName().get(ctx));
	}

	@JsonProperty("key")
	@com.fasterxml.jackson.annotation.JsonProperty("key")
	public BaseValKey getKey() {
		return baseValue.getKey();
	}

	@JsonProperty("name")
	@com.fasterxml.jackson.annotation.JsonProperty("name")
	public String getName() {
		// A constant value shows its number after the name: a name of "Issues" with constant 100
		// gives "Issues 100". Other values return the name unchanged.
		return baseValue.isConstant() ? String.format("%s %d", this.name, getConstantValue()) : this.name;
	}

	/**
	 * fieldId is left out of the JSON when the value has no field.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("fieldId")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@com.fasterxml.jackson.annotation.JsonProperty("fieldId")
	public @Nullable String getFieldId() {
		return baseValue.optField().map(Field::getId).orElse(null);
	}

	/**
	 * valueType is left out of the JSON when the value reports none.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("valueType")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@com.fasterxml.jackson.annotation.JsonProperty("valueType")
	public @Nullable ValueType getValueType() {
		return baseValue.getValueType();
	}
	
	/**
	 * Hidden from the JSON; getName uses it to build the constant label. An empty optional maps to
	 * null.
	 */
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public @Nullable Long getConstantValue() {
		return baseValue.getConstantValue().orElse(null);
	}

}
