/*
 * Contract for building a filter's option beans from the terms found in the search context and the
 * selected option keys; either set may be null, and the result may be null.
 */
package com.ixderix.rf.filters.options.beans;

import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.DynamicOptionBean;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface OptionBeansConverter {
	public @NonNull DynamicOptionBean @Nullable [] getOptionBeans(DynamicFilterDef dynamicFilter,
			@Nullable Set<@Nullable String> contextLuceneTerms, @Nullable Set<@Nullable String> selectedOptionKeys,
			RequestCtx ctx);
}
