/*
 * Binds a rich view's name and totals-row flag from a request. A posted 'id' is ignored, and the
 * Boolean is null when its key is absent, so an absent flag can be told apart from false.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

@JsonIgnoreProperties("id")
@com.fasterxml.jackson.annotation.JsonIgnoreProperties("id")
public final class RichViewInputBean extends ReflectionToString {

    @JsonProperty("name")
    @com.fasterxml.jackson.annotation.JsonProperty("name")
    public @Nullable String name;

    @JsonProperty("showTotalsRow")
    @com.fasterxml.jackson.annotation.JsonProperty("showTotalsRow")
    public @Nullable Boolean showTotalsRow;

}
