/*
 * Describes a worklog clause for JSON output through both the Codehaus and the FasterXML Jackson
 * annotation sets.
 */
package com.ixderix.rf.query;

import com.atlassian.query.operator.Operator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.util.Utils;

import java.util.Optional;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

public class WorklogQueryInfo {

	/**
	 * Each field carries both annotation sets so the JSON property names match whichever Jackson
	 * library serializes it.
	 */
	@JsonProperty("worklogClauseName")
	@com.fasterxml.jackson.annotation.JsonProperty("worklogClauseName")
	public final String worklogClauseName;
	/**
	 * The Operator object is left out of JSON and exposed only through its display string below.
	 */
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public final Operator worklogOperator;
	@JsonProperty("worklogOperator")
	@com.fasterxml.jackson.annotation.JsonProperty("worklogOperator")
	public final String worklogOperatorStr;

	/**
	 * When there is no irrelevant operand, the property is omitted from the JSON entirely rather
	 * than written as null.
	 */
	@SuppressWarnings("null")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@JsonProperty("worklogIrrelevantOperand")
	@com.fasterxml.jackson.annotation.JsonProperty("worklogIrrelevantOperand")
	public final @Nullable String worklogIrrelevantOperand;

	@NonNullByDefault(DefaultLocation.PARAMETER)
	public WorklogQueryInfo(String worklogClauseName, Operator worklogQueryOperator, Optional<String> worklogIrrelevantOperand) {
		this.worklogClauseName = worklogClauseName;
		this.worklogOperator = worklogQueryOperator;
		// The operator's display string, such as "=", is stored once at construction.
		this.worklogOperatorStr = Utils.nn(worklogQueryOperator.getDisplayString());
		// An empty Optional becomes null, which the NON_NULL settings then leave out of the JSON.
		this.worklogIrrelevantOperand = worklogIrrelevantOperand.orElse(null);
	}

}
