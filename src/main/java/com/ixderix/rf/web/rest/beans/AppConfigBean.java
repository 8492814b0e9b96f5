/*
 * Holds the app configuration that is sent out as JSON, with property names set for both Jackson 1
 * and Jackson 2. All fields are set once in the constructor. Only the creator groups list is
 * replaced by a default when null.
 */
package com.ixderix.rf.web.rest.beans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.util.ReflectionToString;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class AppConfigBean extends ReflectionToString {

    @JsonProperty("issueActionsDisabled")
    @com.fasterxml.jackson.annotation.JsonProperty("issueActionsDisabled")
    public final boolean issueActionsDisabled;

    @JsonProperty("maximumSmartClauses")
    @com.fasterxml.jackson.annotation.JsonProperty("maximumSmartClauses")
    public final @Nullable Integer maximumSmartClauses;

    /**
     * Both Jackson versions are told to always include this property. Because the constructor
     * never leaves it null, the JSON shows an empty list rather than null.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
    @JsonProperty("filterCreatorsGroups")
    @com.fasterxml.jackson.annotation.JsonProperty("filterCreatorsGroups")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public final @Nullable List<String> filterCreatorsGroups;

    @JsonProperty("labsFeaturesKeys")
    @com.fasterxml.jackson.annotation.JsonProperty("labsFeaturesKeys")
    public final @Nullable List<String> labsFeaturesKeys;

    public AppConfigBean(boolean issueActionsDisabled, @Nullable Integer maximumSmartClauses,
            @Nullable List<String> filterCreatorsGroups, @Nullable List<String> labsFeaturesKeys) {
        this.issueActionsDisabled = issueActionsDisabled;
        this.maximumSmartClauses = maximumSmartClauses;
        // A null group list becomes an empty list. The other nullable fields are stored as given.
        this.filterCreatorsGroups = Optional.ofNullable(filterCreatorsGroups).orElse(Collections.emptyList());
        this.labsFeaturesKeys = labsFeaturesKeys;
    }

}
