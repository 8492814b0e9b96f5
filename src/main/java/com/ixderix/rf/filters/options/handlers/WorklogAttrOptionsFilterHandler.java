/*
 * Provides an option-list filter over a worklog attribute, producing worklog-level clauses rather
 * than issue-level ones. The filter key is built from the attribute key at construction, and the
 * attribute key and name are exposed for the worklog attribute handler role. One Lucene handler
 * serves as both the key converter and the optional Lucene handler. The clause mapper turns
 * selected keys and a match mode into a WQL clause under the given name, which is wrapped as a
 * worklog split clause.
 */
package com.ixderix.rf.filters.options.handlers;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.filters.handler.WorklogAttrFilterHandler;
import com.ixderix.rf.filters.options.DynamicOptionsLuceneHandler;
import com.ixderix.rf.filters.options.FilterMatchMode;
import com.ixderix.rf.filters.options.FilterOptionKeysValidator;
import com.ixderix.rf.filters.options.beans.FilterOptionKeysConverter;
import com.ixderix.rf.filters.options.clause.OptionKeysClauseMapper;
import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.query.split.WorklogClause;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

public final class WorklogAttrOptionsFilterHandler
        extends ReflectionToString
        implements DynamicFilterOptionsHandler, WorklogAttrFilterHandler {

    private final DynamicFilterKey filterKey;
    private final WorklogAttrKey attrKey;
    private final Msg attrName;
    private final DynamicOptionsLuceneHandler optionsLuceneHandler;
    private final String wqlClauseName;
    private final FilterOptionKeysValidator optionKeysValidator;
    private final OptionKeysClauseMapper optionsClauseMapper;

    public WorklogAttrOptionsFilterHandler(
            final WorklogAttrKey attrKey,
            final Msg attrName,
            final String wqlClauseName,
            final FilterOptionKeysValidator optionKeysValidator,
            final DynamicOptionsLuceneHandler optionsLuceneHandler,
            final OptionKeysClauseMapper optionsClauseMapper) {

        // Derived from the attribute key, so the filter key and the attribute key cannot be
        // configured apart.
        this.filterKey = DynamicFilterKey.of(attrKey);
        this.attrKey = attrKey;
        this.attrName = attrName;
        this.wqlClauseName = wqlClauseName;
        this.optionKeysValidator = optionKeysValidator;

        this.optionsLuceneHandler = optionsLuceneHandler;
        this.optionsClauseMapper = optionsClauseMapper;
    }

    @Override
    public DynamicFilterKey getKey() {
        return filterKey;
    }

    @Override
    public WorklogAttrKey getWorklogAttrKey() {
        return attrKey;
    }

    @Override
    public Msg getWorklogAttrName() {
        return attrName;
    }

    @Override
    public FilterOptionKeysValidator getOptionKeysValidator() {
        return optionKeysValidator;
    }

    @Override
    public FilterOptionKeysConverter getOptionKeysConverter() {
        // The Lucene handler doubles as the key converter, so the same object both converts keys
        // and decides sortability.
        return optionsLuceneHandler;
    }

    @Override
    public Optional<DynamicOptionsLuceneHandler> getOptionsLuceneHandler() {
        // Never empty, so the default JSON includes sorting info whenever this handler reports
        // sortable options.
        return Optional.of(optionsLuceneHandler);
    }

    @Override
    public Set<FilterMatchMode> getMatchModes() {
        return optionsClauseMapper.getMatchModes();
    }

    @Override
    public @Nullable WorklogClause getSplitClause(
            final Set<@Nullable String> optionKeys,
            final FilterMatchMode matchMode) {

        // Uses the same mapper call as the issue handlers but under the WQL clause name; a null
        // result is returned as null.
        final Clause wqlClause = optionsClauseMapper.getOptionsClause(wqlClauseName, optionKeys, matchMode);

        if ( null == wqlClause ) {
            return null;
        }

        return new WorklogClause(wqlClause);
    }

}
