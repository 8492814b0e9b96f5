/*
 * Binds one Lucene field name to an option-bean converter and a source of document predicates, and
 * answers the handler interface by delegating to them. Bean building goes straight to the
 * converter, and sortability is judged by the converter's runtime type. The empty-value predicate
 * is built by the caller's reader helper from the stored source, so the same handler can serve
 * different readers.
 */
package com.ixderix.rf.filters.options;

import com.ixderix.rf.collect.lucene.LuceneDocPredicate;
import com.ixderix.rf.collect.lucene.LuceneDocPredicateSrc;
import com.ixderix.rf.collect.lucene.LuceneDocPredicates;
import com.ixderix.rf.collect.lucene.LuceneReaderHelper;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.filters.options.beans.OptionBeansConverter;
import com.ixderix.rf.filters.options.beans.SequencedOptionsBeansConverter;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.DynamicOptionBean;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class DefaultDynamicOptionsLuceneHandler extends ReflectionToString implements DynamicOptionsLuceneHandler
{
    private final String luceneField;
    private final OptionBeansConverter converter;
    private final LuceneDocPredicateSrc predicate;

    public DefaultDynamicOptionsLuceneHandler(String luceneField, OptionBeansConverter converter,
        @Nullable LuceneDocPredicateSrc predicate)
    {
        this.luceneField = luceneField;
        this.converter = converter;
        // A null source is replaced by LuceneDocPredicates::noDocs, so
        // getNoTermsMeansEmptyValuePredicate never passes a null source to factory.docPredicate.
        this.predicate = (null == predicate) ? LuceneDocPredicates::noDocs : predicate;
    }

    @Override
    public String getLuceneField()
    {
        return luceneField;
    }

    @Override
    public LuceneDocPredicate getNoTermsMeansEmptyValuePredicate(LuceneReaderHelper factory)
    {
        // The reader helper is supplied per call, so the predicate it returns belongs to that
        // helper and is not kept by this handler.
        return factory.docPredicate(predicate);
    }

    @Override
    public @NonNull DynamicOptionBean @Nullable[] getOptionBeans(DynamicFilterDef dynamicFilter,
        @Nullable Set<@Nullable String> luceneTerms, @Nullable Set<@Nullable String> selectedOptionKeys,
        RequestCtx ctx)
    {
        return converter.getOptionBeans(dynamicFilter, luceneTerms, selectedOptionKeys, ctx);
    }

    @Override
    public boolean hasSortableOptions()
    {
        // True exactly when the converter is a SequencedOptionsBeansConverter or a subclass of it;
        // any other converter makes the options report as unsortable.
        return converter instanceof SequencedOptionsBeansConverter;
    }
}
