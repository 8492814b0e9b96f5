/*
 * Carries a sort request: a field id, a direction and a search JQL. The constructor parameters
 * name their properties for both Jackson libraries, so either one can build the bean from JSON
 * through the constructor. The same names are used when the bean is written back.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.atlassian.query.order.SortOrder;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;
import org.eclipse.jdt.annotation.Nullable;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

@SuppressWarnings("NonFinalFieldReferencedInHashCode")
public final class OrderByBean extends ReflectionToString
{
	@JsonProperty("fieldId")
	@com.fasterxml.jackson.annotation.JsonProperty("fieldId")
	public final @Nullable String fieldId;

	/**
	 * sortOrder and searchJql are left out when null; fieldId has no such rule.
	 */
	@JsonProperty("sortOrder")
	@com.fasterxml.jackson.annotation.JsonProperty("sortOrder")
	@JsonSerialize(include = Inclusion.NON_NULL)
	@JsonInclude(NON_NULL)
	public final @Nullable SortOrder sortOrder;

	/**
	 * Although private, this field is still written because it is annotated.
	 */
	@JsonProperty("searchJql")
	@com.fasterxml.jackson.annotation.JsonProperty("searchJql")
	@JsonSerialize(include = Inclusion.NON_NULL)
	@JsonInclude(NON_NULL)
	private final @Nullable String searchJql;

	public OrderByBean(
			@JsonProperty("fieldId") @com.fasterxml.jackson.annotation.JsonProperty("fieldId") final @Nullable String fieldId,
			@JsonProperty("sortOrder") @com.fasterxml.jackson.annotation.JsonProperty("sortOrder") final @Nullable SortOrder direction,
			@JsonProperty("searchJql") @com.fasterxml.jackson.annotation.JsonProperty("searchJql") final @Nullable String searchJql)
	{
		this.fieldId = fieldId;
		this.sortOrder = direction;
		this.searchJql = searchJql;
	}
}
