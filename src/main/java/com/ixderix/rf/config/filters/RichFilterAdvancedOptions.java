/*
 * Holds a rich filter's advanced options, which here is only the inclusive quick filter flag, and
 * moves it between an evaluated option map, JSON and a plain map. forMap reads the evaluated
 * options, gates the flag by the plugin setting, and returns the shared DEFAULTS instance whenever
 * the result is off. Because of that, hasDefaultsOnly can test by identity, and toMap writes a
 * null value for the defaults.
 */
package com.ixderix.rf.config.filters;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.util.ReflectionToString;

import java.util.Collections;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public final class RichFilterAdvancedOptions extends ReflectionToString {

    /**
     * Shared instance with a null flag. forMap hands it out whenever inclusive mode is off, and
     * hasDefaultsOnly compares against it.
     */
    public static final RichFilterAdvancedOptions DEFAULTS = new RichFilterAdvancedOptions();

    /**
     * The field is null only for the defaults, and NON_NULL then leaves the
     * "inclusiveQuickFilters" key out of the JSON.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("inclusiveQuickFilters")
    @com.fasterxml.jackson.annotation.JsonProperty("inclusiveQuickFilters")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final @Nullable Boolean inclusiveModeEnabled;


    private RichFilterAdvancedOptions() {
        //Default constructor
        this.inclusiveModeEnabled = null;
    }

    /**
     * An object built here is distinct from DEFAULTS, so hasDefaultsOnly reports false for it even
     * when the JSON value was false.
     */
    @JsonCreator
    @com.fasterxml.jackson.annotation.JsonCreator
    private RichFilterAdvancedOptions(@JsonProperty("inclusiveQuickFilters")
                                     @com.fasterxml.jackson.annotation.JsonProperty("inclusiveQuickFilters")
                                     boolean inclusiveModeEnabled) {
        this.inclusiveModeEnabled = inclusiveModeEnabled;
    }

    public static RichFilterAdvancedOptions forMap(Map<String, Object> evaluatedOptions, PluginConfigHelper configHelper) {
        // Only an actual Boolean TRUE counts; a missing key, a null value or the string "true" all
        // give false.
        boolean inclusiveQuickFilters = Boolean.TRUE.equals(evaluatedOptions.get("inclusiveQuickFilters"));
        // The plugin-wide setting also gates the flag: options true with the setting off gives
        // DEFAULTS.
        inclusiveQuickFilters = inclusiveQuickFilters && configHelper.isQuickFilterModesEnabled();
        if(inclusiveQuickFilters){
            return new RichFilterAdvancedOptions(inclusiveQuickFilters);
        } else {
            return DEFAULTS;
        }
    }

    public Map<String, @Nullable Object> toMap() {
        // The value is null for the defaults, so a null-tolerant map is needed
        return Collections.<String, @Nullable Object>singletonMap("inclusiveQuickFilters", this.inclusiveModeEnabled);
    }

    public boolean isInclusiveModeEnabled() {
        // Null reads as false. The identity check holds for constructor values because autoboxing
        // uses the cached Boolean.TRUE.
        return Boolean.TRUE == inclusiveModeEnabled;
    }

    public boolean hasDefaultsOnly() {
        return this == DEFAULTS;
    }
}
