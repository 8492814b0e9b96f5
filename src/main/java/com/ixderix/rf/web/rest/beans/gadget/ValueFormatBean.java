/*
 * Holds how a gadget value is formatted: a layout key plus an optional null text, prefix and
 * suffix, and separate empty-prefix and empty-suffix values. The private fields are written to
 * JSON under fixed names by both the Jackson 1 and Jackson 2 annotations. Null text, prefix and
 * suffix fields are left out of the output when null. The getters are marked ignored so they add
 * no duplicate properties. Of the getters, only getLayout converts its value: it returns the
 * layout's key string.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.stats.vals.LayoutKey;
import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

@SuppressWarnings( { "unused" } )
public final class ValueFormatBean extends ReflectionToString
{
	@JsonProperty( "layout" )
	@com.fasterxml.jackson.annotation.JsonProperty( "layout" )
	private final LayoutKey layout;
	
	// The NON_NULL settings for both Jackson versions drop this key from the JSON when no null
	// text is given, rather than writing null.
	@JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
	@JsonProperty( "nullText" )
	@JsonInclude( JsonInclude.Include.NON_NULL )
	@com.fasterxml.jackson.annotation.JsonProperty( "nullText" )
	private final @Nullable String nullText;
	
	@JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
	@JsonProperty( "prefix" )
	@JsonInclude( JsonInclude.Include.NON_NULL )
	@com.fasterxml.jackson.annotation.JsonProperty( "prefix" )
	private final @Nullable String prefix;
	
	@JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
	@JsonProperty( "emptyPrefix" )
	@JsonInclude( JsonInclude.Include.NON_NULL )
	@com.fasterxml.jackson.annotation.JsonProperty( "emptyPrefix" )
	private final @Nullable Object emptyPrefix;
	
	@JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
	@JsonProperty( "suffix" )
	@JsonInclude( JsonInclude.Include.NON_NULL )
	@com.fasterxml.jackson.annotation.JsonProperty( "suffix" )
	private final @Nullable String suffix;
	
	@JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
	@JsonProperty( "emptySuffix" )
	@JsonInclude( JsonInclude.Include.NON_NULL )
	@com.fasterxml.jackson.annotation.JsonProperty( "emptySuffix" )
	private final @Nullable Object emptySuffix;
	
	public ValueFormatBean( LayoutKey layout,
		@Nullable String nullText,
		@Nullable String prefix, @Nullable Object emptyPrefix,
		@Nullable String suffix, @Nullable Object emptySuffix )
	{
		this.layout = layout;
		this.nullText = nullText;
		this.prefix = prefix;
		this.emptyPrefix = emptyPrefix;
		this.suffix = suffix;
		this.emptySuffix = emptySuffix;
	}
	
	// Gives Java callers the layout as its key string, while JSON output comes from the layout
	// field itself.
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public final String getLayout() {
		return layout.keyString();
	}
	
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public final @Nullable String getNullText() {
		return this.nullText;
	}
	
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public final @Nullable String getPrefix() {
		return this.prefix;
	}
	
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public final @Nullable Object getEmptyPrefix() {
		return this.emptyPrefix;
	}
	
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public final @Nullable String getSuffix() {
		return this.suffix;
	}
	
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public final @Nullable Object getEmptySuffix() {
		return this.emptySuffix;
	}
	
}
