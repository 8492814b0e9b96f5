/*
 * Copies a rich filter definition's id, Jira filter id, name and inclusive-mode flag into a JSON
 * bean when it is constructed.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonProperty;

@SuppressWarnings("NonFinalFieldReferencedInHashCode")
public class RichFilterBean extends ReflectionToString
{
	@JsonProperty("id")
	@com.fasterxml.jackson.annotation.JsonProperty("id")
	public final long id;

	@JsonProperty("jiraFilterId")
	@com.fasterxml.jackson.annotation.JsonProperty("jiraFilterId")
	public final long jiraFilterId;

	@JsonProperty("name")
	@com.fasterxml.jackson.annotation.JsonProperty("name")
	public final String name;

	/**
	 * Private, yet still written because it carries explicit property annotations.
	 */
	@JsonProperty("inclusiveMode")
	@com.fasterxml.jackson.annotation.JsonProperty("inclusiveMode")
	private final boolean inclusiveMode;

	public RichFilterBean(final RichFilterDef richFilter)
	{
		this.id = richFilter.getId();
		this.jiraFilterId = richFilter.getJiraFilterId();
		this.name = richFilter.getName();
		// The flag is read from the definition's advanced options, not from the definition itself.
		this.inclusiveMode = richFilter.getAdvancedOptions().isInclusiveModeEnabled();
	}
}
