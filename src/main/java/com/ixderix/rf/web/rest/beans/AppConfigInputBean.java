/*
 * Mutable form of the app configuration that Jackson fills field by field. Unlike AppConfigBean,
 * nothing here is defaulted: filterCreatorsGroups and the other object fields stay null when
 * missing from the JSON, and issueActionsDisabled stays false.
 */
package com.ixderix.rf.web.rest.beans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.util.ReflectionToString;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class AppConfigInputBean extends ReflectionToString {

    @JsonProperty("issueActionsDisabled")
    @com.fasterxml.jackson.annotation.JsonProperty("issueActionsDisabled")
    public boolean issueActionsDisabled;

    @JsonProperty("maximumSmartClauses")
    @com.fasterxml.jackson.annotation.JsonProperty("maximumSmartClauses")
    public @Nullable Integer maximumSmartClauses;

    /**
     * Always included on output, even when null, because no constructor replaces a null value
     * here.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
    @JsonProperty("filterCreatorsGroups")
    @com.fasterxml.jackson.annotation.JsonProperty("filterCreatorsGroups")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public @Nullable List<String> filterCreatorsGroups;

    @JsonProperty("labsFeaturesKeys")
    @com.fasterxml.jackson.annotation.JsonProperty("labsFeaturesKeys")
    public @Nullable List<String> labsFeaturesKeys;

}
