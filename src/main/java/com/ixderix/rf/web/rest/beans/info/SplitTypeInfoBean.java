/*
 * Exposes a split type to JSON as its key and a display name resolved from the request context at
 * creation. Both fields are ignored as fields and published through getters instead.
 */
package com.ixderix.rf.web.rest.beans.info;

import com.ixderix.rf.stats.split.SplitType;
import com.ixderix.rf.stats.split.SplitTypeKey;
import com.ixderix.rf.util.rest.RequestCtx;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public final class SplitTypeInfoBean {
    @JsonIgnore @com.fasterxml.jackson.annotation.JsonIgnore protected final SplitType splitType;
    @JsonIgnore @com.fasterxml.jackson.annotation.JsonIgnore protected final String displayName;

    private SplitTypeInfoBean(SplitType splitType, String displayName) {
        this.splitType = splitType;
        this.displayName = displayName;
    }

    public static SplitTypeInfoBean of(SplitType splitType, RequestCtx ctx) {
        // The display name is looked up once here, so the bean keeps no reference to the request
        // context.
        return new SplitTypeInfoBean(splitType, splitType.getDisplayName().get(ctx));
    }

    @JsonProperty("key") @com.fasterxml.jackson.annotation.JsonProperty("key") public SplitTypeKey getKey() {
        return splitType.getKey();
    }

    @JsonProperty("displayName") @com.fasterxml.jackson.annotation.JsonProperty("displayName") public String getDisplayName() {
        return displayName;
    }

}
