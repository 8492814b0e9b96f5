/*
 * Reports license validity to the client: one factory gives a valid status with an optional
 * expiration date and no key, the other an invalid status with a key and no date. Null fields are
 * omitted from JSON, so a valid response never carries "key" and an invalid one never carries
 * "expirationDate".
 */
package com.ixderix.rf.web.rest.beans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class LicenseStatusBean extends ReflectionToString
{
	@JsonProperty("valid")
	@com.fasterxml.jackson.annotation.JsonProperty("valid")
	public final boolean valid;
	
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("expirationDate")
	@com.fasterxml.jackson.annotation.JsonProperty("expirationDate")
	@JsonInclude(value=JsonInclude.Include.NON_NULL)
	public final @Nullable Long expirationDate;

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("key")
	@com.fasterxml.jackson.annotation.JsonProperty("key")
	@JsonInclude(value=JsonInclude.Include.NON_NULL)
	public final @Nullable String key;

	private LicenseStatusBean(boolean valid, @Nullable Long expirationDate, @Nullable String key)
	{
		this.valid = valid;
		this.expirationDate = expirationDate;
		this.key = key;
	}
	
	public static LicenseStatusBean valid(@Nullable Long expirationDate)
	{
		return new LicenseStatusBean(true, expirationDate, null);
	}
	
	public static LicenseStatusBean invalid(String key)
	{
		return new LicenseStatusBean(false, null, key);
	}
}
