/*
 * Contract for turning a filter's index terms into option beans for display.
 */
package com.ixderix.rf.filters.options.beans;

import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.DynamicOptionBean;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface FilterOptionKeysConverter
{
	/**
	 * Receives index terms only, without selected keys, and returns a nullable array of non-null
	 * beans.
	 */
	@NonNull DynamicOptionBean @Nullable[] getOptionBeans(
			DynamicFilterDef dynamicFilter, Set<@Nullable String> luceneTerms, RequestCtx ctx);
}
