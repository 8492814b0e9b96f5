/*
 * Error key plus an optional parameter map describing a problem in a result. Both Jackson 1 and
 * Jackson 2 annotations are applied, so either mapper leaves params out when it is null or empty.
 */
package com.ixderix.rf.collect.common;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.util.ReflectionToString;

import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public final class ResultError extends ReflectionToString {

	public final ResultErrorKey key;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
	public final @Nullable Map<String, Object> params;

	public ResultError(final ResultErrorKey key, @Nullable final Map<String, Object> params) {
		this.key = key;
		this.params = params;
	}

	public ResultError(final ResultErrorKey key) {
		this(key, null);
	}
}
