/*
 * Builds a JSON description of a value display from its key string, a display name and an optional
 * example text, all taken in the factory with the request context.
 */
package com.ixderix.rf.web.rest.beans.info;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.stats.vals.display.ValueDisplay;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Optional;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

@JsonPropertyOrder({"key", "displayName", "exampleText"})
@com.fasterxml.jackson.annotation.JsonPropertyOrder({"key", "displayName", "exampleText"})
public final class ValueDisplayInfoBean extends ReflectionToString {
    @JsonProperty("key") @com.fasterxml.jackson.annotation.JsonProperty("key") public final String key;
    @JsonProperty("displayName") @com.fasterxml.jackson.annotation.JsonProperty("displayName") public final String displayName;

    @Nullable
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("exampleText")
    @com.fasterxml.jackson.annotation.JsonProperty("exampleText")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public final String exampleText;

    private ValueDisplayInfoBean(String totalTypeKey, String displayName, Optional<String> exampleText) {
        this.key = totalTypeKey;
        this.displayName = displayName;
        // An absent example becomes null, which the NON_NULL settings of both Jackson versions
        // drop from the output instead of writing null.
        this.exampleText = exampleText.orElse(null);
    }

    public static ValueDisplayInfoBean of(ValueDisplay valueDisplay, RequestCtx ctx) {
        // optExampleText is given the same context as the display name, so both are resolved for
        // one request.
        return new ValueDisplayInfoBean(valueDisplay.getKey().keyString(), valueDisplay.getDisplayName().get(ctx),
                valueDisplay.optExampleText(ctx));
    }
}
