/*
 * Contract for option sources backed by one Lucene field. An implementation names the field,
 * supplies the predicate for documents counted as empty when they hold no terms, and builds option
 * beans either from indexed terms or, through the inherited three-argument form, without them.
 */
package com.ixderix.rf.filters.options;

import com.ixderix.rf.collect.lucene.LuceneDocPredicate;
import com.ixderix.rf.collect.lucene.LuceneReaderHelper;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.filters.options.beans.FilterOptionKeysConverter;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.DynamicOptionBean;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface DynamicOptionsLuceneHandler extends FilterOptionKeysConverter
{
    String getLuceneField();

    LuceneDocPredicate getNoTermsMeansEmptyValuePredicate(LuceneReaderHelper factory);

    /**
     * Builds the option beans without any lucene terms.
     */
    @Override
    default @NonNull DynamicOptionBean @Nullable[] getOptionBeans(DynamicFilterDef dynamicFilter,
        Set<@Nullable String> selectedOptionKeys, RequestCtx ctx)
    {
        // Implementations therefore receive a null term set on this path, not an empty one, and
        // must handle it.
        return getOptionBeans(dynamicFilter, null, selectedOptionKeys, ctx);
    }

    public @NonNull DynamicOptionBean @Nullable[] getOptionBeans(DynamicFilterDef dynamicFilter,
        @Nullable Set<@Nullable String> luceneTerms, @Nullable Set<@Nullable String> selectedOptionKeys,
        RequestCtx ctx);

    boolean hasSortableOptions();
}
