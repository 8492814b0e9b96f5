/*
 * Describes a worklog attribute as an options statistic type. Its key comes from the attribute key
 * through StatTypeKey.forWorklogAttr, the same layout ttdPluginVal takes apart. It holds the
 * display name, the Lucene index field, the formatter, the clause name and clause mapper, plus a
 * supplier that builds a terms mapper each time one is requested.
 */
package com.ixderix.rf.stats.type;

import com.ixderix.rf.plugin.rfttd.attr.WorklogAttrKey;
import com.ixderix.rf.stats.axis.OptionsStatAxis;
import com.ixderix.rf.stats.axis.WorklogAttrSimpleStatAxis;
import com.ixderix.rf.stats.mapper.clause.StatOptionClauseMapper;
import com.ixderix.rf.stats.mapper.color.NullColorProvider;
import com.ixderix.rf.stats.mapper.color.OptionColorProvider;
import com.ixderix.rf.stats.mapper.format.OptionFormatter;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.stats.worklog.WorklogAttrStatType;
import com.ixderix.rf.util.i18n.Msg;

import java.util.function.Supplier;

public final class WorklogOptionsStatType<T> extends AbstractStatType
        implements OptionsStatType<T>, WorklogAttrStatType {
    private final Msg attrName;
    private final OptionFormatter<T> optionsFormatter;
    private final String issueIndexLuceneField;
    /**
     * This is a supplier, not a mapper, and getTermsMapper calls it on every request.
     */
    private final Supplier<StatTermsMapper<T>> termsMapper;
    private final String wqlClauseName;
    private final StatOptionClauseMapper<T> clauseHandler;

    public WorklogOptionsStatType(WorklogAttrKey attrKey, Msg attrName,
                                  String issueIndexLuceneField, OptionFormatter<T> valueFormatter,
                                  Supplier<StatTermsMapper<T>> termsMapper,
                                  String wqlClauseName, StatOptionClauseMapper<T> clauseHandler) {
        super(StatTypeKey.forWorklogAttr(attrKey));
        this.attrName = attrName;
        this.issueIndexLuceneField = issueIndexLuceneField;
        this.optionsFormatter = valueFormatter;
        this.termsMapper = termsMapper;
        this.wqlClauseName = wqlClauseName;
        this.clauseHandler = clauseHandler;
    }

    @Override
    public Msg getDisplayName() {
        // The attribute name is inserted into a shared localized statistic-type label.
        return Msg.text("com.ixderix.qrf.plugin.rfttd.worklog-attr.statistic-type.name", attrName);
    }

    @Override
    public OptionsStatAxis<T> getSimpleStatAxis() {
        // Each call builds a new axis bound to this stat type.
        return new WorklogAttrSimpleStatAxis<>(this);
    }

    public String getIssueIndexLuceneField() {
        return issueIndexLuceneField;
    }

    @Override
    public StatTermsMapper<T> getTermsMapper() {
        return termsMapper.get();
    }

    @Override
    public OptionFormatter<T> getOptionsFormatter() {
        return optionsFormatter;
    }

    @Override
    public OptionColorProvider<T> getOptionColorProvider() {
        // Worklog options have no colours, so a null color provider is returned.
        return NullColorProvider.getInstance();
    }

    public String getWqlClauseName() {
        return wqlClauseName;
    }

    public StatOptionClauseMapper<T> getClauseHandler() {
        return clauseHandler;
    }
}
