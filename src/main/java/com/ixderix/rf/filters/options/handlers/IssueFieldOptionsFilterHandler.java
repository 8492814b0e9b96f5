/*
 * Adapts a Jira navigable field into an option-list dynamic filter for issue queries. The filter
 * key is derived from the field at construction. One Lucene handler object serves both as the key
 * converter and as the optional Lucene handler, so the sortability shown in the JSON defaults
 * comes from it. Selected option keys become a JQL clause through the clause mapper under the
 * configured clause name, and the result is wrapped as an issue-level split clause.
 */
package com.ixderix.rf.filters.options.handlers;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.filters.handler.IssueFieldFilterHandler;
import com.ixderix.rf.filters.options.DynamicOptionsLuceneHandler;
import com.ixderix.rf.filters.options.FilterMatchMode;
import com.ixderix.rf.filters.options.FilterOptionKeysValidator;
import com.ixderix.rf.filters.options.beans.FilterOptionKeysConverter;
import com.ixderix.rf.filters.options.clause.OptionKeysClauseMapper;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.util.ReflectionToString;

import java.util.Optional;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

public final class IssueFieldOptionsFilterHandler
        extends ReflectionToString
        implements DynamicFilterOptionsHandler, IssueFieldFilterHandler {

    private final DynamicFilterKey key;
    private final NavigableField field;
    /**
     * Also returned as the option keys converter, so this one object fills both roles; its type
     * must implement FilterOptionKeysConverter for that return to compile.
     */
    private final DynamicOptionsLuceneHandler optionsLuceneHandler;
    private final String jqlClauseName;
    private final FilterOptionKeysValidator optionKeysValidator;
    private final OptionKeysClauseMapper optionsClauseMapper;

    public IssueFieldOptionsFilterHandler(
            final NavigableField field,
            final String jqlClauseName,
            final FilterOptionKeysValidator optionKeysValidator,
            final OptionKeysClauseMapper optionsClauseMapper,
            final DynamicOptionsLuceneHandler optionsLuceneHandler) {

        this.jqlClauseName = jqlClauseName;
        // The key is computed from the field rather than passed in, so the key and the wrapped
        // field cannot be configured apart.
        this.key = DynamicFilterKey.jiraField(field);
        this.field = field;
        this.optionKeysValidator = optionKeysValidator;

        this.optionsLuceneHandler = optionsLuceneHandler;
        this.optionsClauseMapper = optionsClauseMapper;
    }

    @Override
    public DynamicFilterKey getKey() {
        return key;
    }

    @Override
    public Field getJiraField() {
        return field;
    }

    @Override
    public FilterOptionKeysValidator getOptionKeysValidator() {
        return optionKeysValidator;
    }

    @Override
    public FilterOptionKeysConverter getOptionKeysConverter() {
        return optionsLuceneHandler;
    }

    @Override
    public Optional<DynamicOptionsLuceneHandler> getOptionsLuceneHandler() {
        // Never empty here, so the default JSON methods include sorting info whenever this Lucene
        // handler reports sortable options.
        return Optional.of(optionsLuceneHandler);
    }

    @Override
    public Set<FilterMatchMode> getMatchModes() {
        return optionsClauseMapper.getMatchModes();
    }

    @Override
    public @Nullable IssueClause getSplitClause(
            final Set<@Nullable String> optionKeys,
            final FilterMatchMode matchMode) {

        // The mapper decides how the keys and the match mode combine under the clause name; a null
        // result means there is no clause, and it is passed on as null rather than wrapped.
        final Clause jqlClause = optionsClauseMapper.getOptionsClause(jqlClauseName, optionKeys, matchMode);

        if ( null == jqlClause ) {
            return null;
        }

        return new IssueClause(jqlClause);
    }

}
