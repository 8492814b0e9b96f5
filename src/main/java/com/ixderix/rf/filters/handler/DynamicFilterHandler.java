/*
 * Contract for a dynamic filter: a key, a type, a display message and JSON info, plus per-filter
 * option JSON that defaults to none.
 */
package com.ixderix.rf.filters.handler;

import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.filters.DynamicFilterType;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Collections;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public interface DynamicFilterHandler {
    DynamicFilterKey getKey();

    DynamicFilterType getType();

    Msg getDisplayName();

    Map<String, @NonNull ?> getJsonInfo();

    /**
     * Ignores the given filter definition and returns an empty map; handlers that have options
     * override it.
     */
    @SuppressWarnings("unused")
    default Map<String, @NonNull ?> getFilterOptionsJson(DynamicFilterDef filter) {
        return Utils.nnm(Collections.emptyMap());
    }
}
