/*
 * Flattens a total type into a key string and a name resolved against the request context. Both
 * Jackson versions serialize the pair in key-then-name order.
 */
package com.ixderix.rf.web.rest.beans.info;

import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({"key", "name"})
@com.fasterxml.jackson.annotation.JsonPropertyOrder({"key", "name"})
public final class TotalTypeInfoBean extends ReflectionToString {
    @JsonProperty("key") @com.fasterxml.jackson.annotation.JsonProperty("key") protected final String key;
    @JsonProperty("name") @com.fasterxml.jackson.annotation.JsonProperty("name") protected final String name;

    private TotalTypeInfoBean(String totalTypeKey, String name) {
        this.key = totalTypeKey;
        this.name = name;
    }

    // The name is resolved at creation, so the bean is a fixed snapshot for one request.
    public static TotalTypeInfoBean of(TotalType totalType, RequestCtx ctx) {
        return new TotalTypeInfoBean(totalType.getKey(), totalType.getName().get(ctx));
    }
}
