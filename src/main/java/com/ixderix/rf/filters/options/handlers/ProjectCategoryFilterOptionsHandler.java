/*
 * Provides an option-list filter for project categories whose key and display name are supplied by
 * the caller rather than derived from a Jira field. One Lucene handler object serves as both the
 * key converter and the optional Lucene handler. Selected keys and a match mode go to the clause
 * mapper under the JQL clause name, and any non-null result is wrapped as an issue-level split
 * clause.
 */
package com.ixderix.rf.filters.options.handlers;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.filters.options.DynamicOptionsLuceneHandler;
import com.ixderix.rf.filters.options.FilterMatchMode;
import com.ixderix.rf.filters.options.FilterOptionKeysValidator;
import com.ixderix.rf.filters.options.beans.FilterOptionKeysConverter;
import com.ixderix.rf.filters.options.clause.OptionKeysClauseMapper;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

public final class ProjectCategoryFilterOptionsHandler
        implements DynamicFilterOptionsHandler {

    private final DynamicOptionsLuceneHandler luceneHandler;
    private final OptionKeysClauseMapper optionsClauseMapper;
    private final String jqlClauseName;
    private final Msg displayName;
    private final FilterOptionKeysValidator keysValidator;
    private final DynamicFilterKey filterKey;

    /**
     * The optionsMaintainer argument becomes the Lucene handler; the constructor stores every
     * argument as given and checks none of them.
     */
    public ProjectCategoryFilterOptionsHandler(
            final DynamicFilterKey filterKey,
            final Msg displayName,
            final String jqlClauseName,
            final FilterOptionKeysValidator keysValidator,
            final DynamicOptionsLuceneHandler optionsMaintainer,
            final OptionKeysClauseMapper optionsClauseMapper) {

        this.luceneHandler = optionsMaintainer;
        this.optionsClauseMapper = optionsClauseMapper;
        this.jqlClauseName = jqlClauseName;
        this.displayName = displayName;
        this.keysValidator = keysValidator;
        this.filterKey = filterKey;
    }

    @Override
    public DynamicFilterKey getKey() {
        return filterKey;
    }

    /**
     * Returns the message supplied at construction as this filter's display name.
     */
    @Override
    public Msg getDisplayName() {
        return displayName;
    }

    @Override
    public FilterOptionKeysValidator getOptionKeysValidator() {
        return keysValidator;
    }

    @Override
    public FilterOptionKeysConverter getOptionKeysConverter() {
        return luceneHandler;
    }

    @Override
    public Optional<DynamicOptionsLuceneHandler> getOptionsLuceneHandler() {
        // Always present, so sorting info in the JSON defaults depends only on whether this
        // handler reports sortable options.
        return Optional.of(luceneHandler);
    }

    @Override
    public Set<FilterMatchMode> getMatchModes() {
        return optionsClauseMapper.getMatchModes();
    }

    @Override
    public @Nullable IssueClause getSplitClause(
            final Set<@Nullable String> optionKeys,
            final FilterMatchMode matchMode) {

        // Null from the mapper means there is no clause, and it is returned as null.
        final Clause jqlClause = optionsClauseMapper.getOptionsClause(jqlClauseName, optionKeys, matchMode);

        if ( null == jqlClause ) {
            return null;
        }

        return new IssueClause(jqlClause);
    }

}
