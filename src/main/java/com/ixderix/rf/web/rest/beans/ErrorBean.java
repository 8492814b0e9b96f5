/*
 * Collects validation errors for a REST response: messages keyed by field name and standalone
 * messages, each resolved to text through the request context when added. Both collections start
 * as null and are created on the first add, so an untouched bean serializes with neither key.
 * Callers chain the add methods or use the factories, then check hasAnyErrors or call
 * throwBadRequestOnErrors, and read back through getters that report empty collections as null.
 */
package com.ixderix.rf.web.rest.beans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public final class ErrorBean extends ReflectionToString implements Cloneable
{

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("errors")
	@com.fasterxml.jackson.annotation.JsonProperty("errors")
	@JsonInclude(value=JsonInclude.Include.NON_NULL)
	private @Nullable LinkedHashMap<String, String> errors;

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("errorMessages")
	@com.fasterxml.jackson.annotation.JsonProperty("errorMessages")
	@JsonInclude(value=JsonInclude.Include.NON_NULL)
	private @Nullable LinkedHashSet<String> errorMessages;
	
	/*
	 * Dependencies
	 */

	private final RequestCtx ctx;

	/*
	 * Constructor(s)
	 */

	public ErrorBean(final RequestCtx ctx)
	{
		this.ctx = ctx;
	}

	/**
	 * Creates a new {@link ErrorBean} with an error message only.
	 */
	public static ErrorBean ofErrorMessage(final Msg message, final RequestCtx ctx)
	{
		return new ErrorBean(ctx).addErrorMessage(message);
	}

	public static ErrorBean ofError(final String field, final Msg error, final RequestCtx ctx)
	{
		return new ErrorBean(ctx).addError(field, error);
	}

	/*
	 * Cloneable support
	 */

	@Override
	public /*covar*/ ErrorBean clone()
	{
		final ErrorBean clone;

		try
		{
			// Object.clone gives a shallow copy that shares ctx; the collections are copied below
			// so adding to the clone leaves this bean unchanged.
			clone = (ErrorBean) super.clone();
		}
		catch(final CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}

		if(null != errors)
			clone.errors = (LinkedHashMap<String, String>) Utils.nn(errors).clone();

		if(null != errorMessages)
			clone.errorMessages = (LinkedHashSet<String>) Utils.nn(errorMessages).clone();

		return clone;
	}

	/*
	 * Public API
	 */

	public final ErrorBean addError(final String field, final Msg error)
	{
		if(null == errors)
			errors = Maps.newLinkedHashMap();

		Utils.nn(errors).put(field, error.get(ctx));
		return this;
	}

	public final ErrorBean addErrorMessage(final Msg message)
	{
		if(null == errorMessages)
			errorMessages = Sets.newLinkedHashSet();

		Utils.nn(errorMessages).add(message.get(ctx));
		return this;
	}

	/**
	 * Empties the collections but keeps them allocated, so after clear they are empty rather than
	 * null.
	 */
	public final ErrorBean clear()
	{
		if(null != errors)
			errors.clear();

		if(null != errorMessages)
			errorMessages.clear();

		return this;
	}

	public final boolean hasAnyErrors()
	{
		return MapUtils.isNotEmpty(errors)
			|| CollectionUtils.isNotEmpty(errorMessages);
	}

	public final boolean hasNoErrors()
	{
		return false == hasAnyErrors();
	}

	public final boolean hasFieldError(final String field)
	{
		return null != errors && errors.containsKey(field);
	}

	public final boolean hasNoFieldError(final String field)
	{
		return false == hasFieldError(field);
	}

	public final @Nullable String getFieldError(final String field)
	{
		if(null != errors)
			return errors.get(field);
		else
			return null;
	}

	public final void throwBadRequestOnErrors() throws BadRequestException
	{
		if(hasAnyErrors())
			throw new BadRequestException(this);
	}

	public final @Nullable Set<String> getErrorMessages()
	{
		final @Nullable Set<String> messages = errorMessages;

		// Null and empty both give null; otherwise a read-only view that still shows later
		// additions.
		if(null != messages && !messages.isEmpty())
			return Collections.unmodifiableSet(messages);
		else
			return null;
	}

	public @Nullable Map<String, String> getErrors()
	{
		final @Nullable Map<String, String> fieldErrors = errors;

		if(null != fieldErrors && !fieldErrors.isEmpty())
			return Collections.unmodifiableMap(fieldErrors);
		else
			return null;
	}

}
