/*
 * Stat type for an issue field with discrete options, forwarding nearly everything to the
 * FieldStatMapper passed in: display name, terms reader, terms mapper, formatter, color provider
 * and JQL clause lookup. Its key is derived from that mapper, and its source is always
 * ISSUE_FIELD. getSimpleStatAxis builds a new IssueFieldSimpleStatAxis on each call, pairing this
 * type with the mapper's axis name.
 */
package com.ixderix.rf.stats.type;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.stats.axis.IssueFieldSimpleStatAxis;
import com.ixderix.rf.stats.axis.OptionsStatAxis;
import com.ixderix.rf.stats.mapper.FieldStatMapper;
import com.ixderix.rf.stats.mapper.color.OptionColorProvider;
import com.ixderix.rf.stats.mapper.format.OptionFormatter;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

public final class IssueFieldOptionsStatType<T>
extends AbstractStatType
implements OptionsStatType<T> {

    private final FieldStatMapper<T> mapper;

    /**
     * Package-private, so instances can only be created by code in this package.
     */
    IssueFieldOptionsStatType(final FieldStatMapper<T> mapper) {
        super(StatTypeKey.forFieldStatMapper(mapper));
        this.mapper = mapper;
    }

    @Override
    public StatTypeSource getStatTypeSource() {
        return StatTypeSource.ISSUE_FIELD;
    }

    @Override
    public Msg getDisplayName() {
        return mapper.getStatMapperName();
    }

    @Override
    public OptionsStatAxis<T> getSimpleStatAxis() {
        return new IssueFieldSimpleStatAxis<T>(this, mapper.getAxisName());
    }

    public RelevantTermsReaderSrc getTermsReader() {
        return mapper.getTermsReader();
    }

    @Override
    public StatTermsMapper<T> getTermsMapper() {
        return mapper.getTermsMapper();
    }

    @Override
    public OptionFormatter<T> getOptionsFormatter() {
        return mapper.getOptionsFormatter();
    }

    @Override
    public OptionColorProvider<T> getOptionColorProvider() {
        return mapper.getOptionColorProvider();
    }

    /**
     * Accepts a null value; whether a clause comes back is decided entirely by the mapper.
     */
    public Optional<Clause> getJqlClause(@Nullable final T value) {
        return mapper.getJqlClause(value);
    }
}
