/*
 * Request body that lists which rich filters, stat values and stat types to include in support
 * data. Jackson builds it through the annotated constructor under either Jackson version. Each
 * list is stored after Utils.defaultIfNull with an empty list as the default value, for lists that
 * are null or absent from the JSON.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

public class SupportJsonInputBean extends ReflectionToString
{
    /**
     * Public and final, but where the empty default applies, the list is Collections.emptyList()
     * and cannot be modified.
     */
    public final List<Long> richFilterIds;
    public final List<String> statValKeys;
    public final List<String> statTypeKeys;

    /**
     * Properties absent from the JSON reach this constructor as null.
     */
    @JsonCreator
    @com.fasterxml.jackson.annotation.JsonCreator
    public SupportJsonInputBean(
            @JsonProperty("richFilterIds") @com.fasterxml.jackson.annotation.JsonProperty("richFilterIds") @Nullable List<Long> richFilterIds,
            @JsonProperty("statValKeys") @com.fasterxml.jackson.annotation.JsonProperty("statValKeys") @Nullable List<String> statValKeys,
            @JsonProperty("statTypeKeys") @com.fasterxml.jackson.annotation.JsonProperty("statTypeKeys") @Nullable List<String> statTypeKeys)
    {
        this.richFilterIds = Utils.defaultIfNull(richFilterIds, Collections.emptyList());
        this.statValKeys = Utils.defaultIfNull(statValKeys, Collections.emptyList());
        this.statTypeKeys = Utils.defaultIfNull(statTypeKeys, Collections.emptyList());
    }
}
