/*
 * Defines the contract for option-list dynamic filters and supplies default JSON describing them.
 * Both JSON defaults first test whether the optional Lucene handler is present and reports
 * sortable options, and only then add sorting keys, so an implementation without a Lucene handler
 * never advertises sorting. Implementations supply the key validator, the key converter, the match
 * modes and a clause builder that turns selected option keys into a split query clause.
 */
package com.ixderix.rf.filters.options.handlers;

import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.filters.DynamicFilterType;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;
import com.ixderix.rf.filters.options.DynamicOptionsLuceneHandler;
import com.ixderix.rf.filters.options.FilterMatchMode;
import com.ixderix.rf.filters.options.FilterOptionKeysValidator;
import com.ixderix.rf.filters.options.beans.FilterOptionKeysConverter;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.util.Immutable;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

public interface DynamicFilterOptionsHandler extends DynamicFilterHandler {

    @Override
    public default DynamicFilterType getType() {
        return DynamicFilterType.OPTIONS;
    }

    @Override
    public default Map<String, Object> getJsonInfo() {

        // Example: a present Lucene handler that reports sortable options yields sortable=true
        // plus matchModes, while an empty Optional or a non-sortable handler yields matchModes
        // alone.
        if (getOptionsLuceneHandler().filter(DynamicOptionsLuceneHandler::hasSortableOptions).isPresent()) {
            return Immutable.immutableMap("sortable", Boolean.valueOf(true), "matchModes", getMatchModes());
        } else {
            return Immutable.immutableMap("matchModes", getMatchModes());
        }
    }


    @Override
    public default Map<String, Object> getFilterOptionsJson(final DynamicFilterDef filter) {

        // The sorted flag is sent only when sorting is possible; reversed is sent in both
        // branches, read from the filter definition.
        if (getOptionsLuceneHandler().filter(DynamicOptionsLuceneHandler::hasSortableOptions).isPresent()) {
            return Immutable.immutableMap(
                    "sorted", Boolean.valueOf(filter.isNaturallySorted()),
                    "reversed", Boolean.valueOf(filter.isReversedOrder()));
        } else {
            return Collections.singletonMap("reversed", Boolean.valueOf(filter.isReversedOrder()));
        }
    }

    FilterOptionKeysValidator getOptionKeysValidator();

    FilterOptionKeysConverter getOptionKeysConverter();

    /** For lucene search. */
    Optional<DynamicOptionsLuceneHandler> getOptionsLuceneHandler();

    /** Match modes supported by these options. */
    Set<FilterMatchMode> getMatchModes();

    /** Jql or Wql clause. */
    @Nullable
    SplitClause getSplitClause(
            Set<@Nullable String> selectedOptionKeys,
            FilterMatchMode matchMode);

}
