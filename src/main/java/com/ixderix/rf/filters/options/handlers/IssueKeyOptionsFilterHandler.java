/*
 * Adapts a Jira navigable field whose options are issue keys into a dynamic filter of the
 * issue-key type. Unlike the other option handlers it has no Lucene handler, so the default JSON
 * never reports sorting, and key conversion goes through a dedicated issues converter instead.
 * Query building works as in the field handler: the mapper turns selected keys and a match mode
 * into a JQL clause under the given name, which is then wrapped as an issue split clause.
 */
package com.ixderix.rf.filters.options.handlers;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.filters.DynamicFilterType;
import com.ixderix.rf.filters.handler.IssueFieldFilterHandler;
import com.ixderix.rf.filters.options.DynamicOptionsLuceneHandler;
import com.ixderix.rf.filters.options.FilterMatchMode;
import com.ixderix.rf.filters.options.FilterOptionKeysValidator;
import com.ixderix.rf.filters.options.beans.IssuesFilterOptionKeysConverter;
import com.ixderix.rf.filters.options.clause.OptionKeysClauseMapper;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.util.ReflectionToString;

import java.util.Optional;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

public final class IssueKeyOptionsFilterHandler
        extends ReflectionToString
        implements DynamicFilterOptionsHandler, IssueFieldFilterHandler {

    private final DynamicFilterKey key;
    private final NavigableField field;
    private final String jqlClauseName;
    private final FilterOptionKeysValidator optionKeysValidator;
    /**
     * Held separately because there is no Lucene handler here that could double as the converter.
     */
    private final IssuesFilterOptionKeysConverter optionKeysConverter;
    private final OptionKeysClauseMapper optionsClauseMapper;

    public IssueKeyOptionsFilterHandler(
            final NavigableField field,
            final String jqlClauseName,
            final FilterOptionKeysValidator optionKeysValidator,
            final OptionKeysClauseMapper optionsClauseMapper,
            final IssuesFilterOptionKeysConverter optionKeysConverter) {

        this.jqlClauseName = jqlClauseName;
        this.key = DynamicFilterKey.jiraField(field);
        this.field = field;
        this.optionKeysValidator = optionKeysValidator;
        this.optionKeysConverter = optionKeysConverter;
        this.optionsClauseMapper = optionsClauseMapper;
    }

    /**
     * Overrides the interface default, so this filter reports the issue-key type instead of the
     * options type.
     */
    @Override
    public DynamicFilterType getType() {
        return DynamicFilterType.ISSUE_KEY;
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

    /**
     * Narrows the return type to the issues converter, so callers that hold this class get it
     * without a cast.
     */
    @Override
    public IssuesFilterOptionKeysConverter getOptionKeysConverter() {
        return optionKeysConverter;
    }

    @Override
    public Optional<DynamicOptionsLuceneHandler> getOptionsLuceneHandler() {
        // The empty Optional makes both default JSON methods skip sorting: getJsonInfo returns
        // only matchModes, and getFilterOptionsJson returns only the reversed flag.
        return Optional.empty();
    }

    @Override
    public Set<FilterMatchMode> getMatchModes() {
        return optionsClauseMapper.getMatchModes();
    }

    @Override
    public @Nullable IssueClause getSplitClause(
            final Set<@Nullable String> optionKeys,
            final FilterMatchMode matchMode) {

        // A null clause from the mapper is returned as null, not wrapped.
        final Clause jqlClause = optionsClauseMapper.getOptionsClause(jqlClauseName, optionKeys, matchMode);

        if ( null == jqlClause ) {
            return null;
        }

        return new IssueClause(jqlClause);
    }

}
