/*
 * Builds the JSON map for a static quick filter shown as a gadget controller item, and tags it
 * with the STATIC item type. Both factories feed makeFilterJson, which writes id, sequence, label
 * and JQL in a fixed order. A full StaticFilter gets its raw JQL overwritten with the sanitized
 * clause JQL for the requesting user. A filter whose definition raised a StaticFilterException
 * also carries the exception's message, resolved through the request context.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.ixderix.rf.config.filters.quick.StaticFilter;
import com.ixderix.rf.config.filters.quick.StaticFilterDef;
import com.ixderix.rf.exceptions.detail.StaticFilterException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jdt.annotation.Nullable;

/** Static Filter Bean
 *
 */
public final class StaticFilterBean extends ControllerItemBean
{
	/**
	 * Kept for server-side callers but left out of the JSON by both the Jackson 1 and Jackson 2
	 * annotations.
	 */
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public final StaticFilterDef filter;
	
	private StaticFilterBean( StaticFilterDef filter, Map<String, Object> json )
	{
		super( ControllerItemType.STATIC, json );
		this.filter = filter;
	}
	
	public static StaticFilterBean of( StaticFilter filter, JqlHelper jql, RequestCtx ctx )
	{
		return new StaticFilterBean( filter, makeFilterJson( filter, null, jql, ctx ) );
	}
	
	public static StaticFilterBean of( StaticFilterDef filter, StaticFilterException e,
		JqlHelper jql, RequestCtx ctx )
	{
		// The error text comes from the exception's message, resolved for this request's context.
		return new StaticFilterBean( filter, makeFilterJson( filter, e.getMsg().get( ctx ),
			jql, ctx ) );
	}
	
	private static Map< String, Object > makeFilterJson( StaticFilterDef filter,
		@Nullable String error, JqlHelper jql, RequestCtx ctx )
	{
		Map< String, Object > json = new LinkedHashMap<>(); // order elements
		json.put( "id", filter.getId() );
		json.put( "seq", filter.getSequence() );
		json.put( "label", filter.getLabel() );
		json.put( "jql", filter.getJql() );
		// full static filters replace the raw JQL with the sanitized clause JQL for the user
		Optional.of( filter ).filter( StaticFilter.class::isInstance )
			.map( StaticFilter.class::cast ).ifPresent( staticFilter -> {
				json.put( "jql", Utils.<String> defaultIfEmpty(
					jql.optSanitizedClauseJql( staticFilter.optJqlClause(), ctx.user ), "" ) );
			} );
		// Only the exception factory passes a message, so filters built from a plain StaticFilter
		// never carry an "error" key.
		if ( null != error )
			json.put( "error", error );
		
		return json;
	}
	
}
