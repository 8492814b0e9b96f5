/*
 * Dynamic filter definition paired with the handler resolved for it. The constructor copies id,
 * filter key, sequence, both sort flags and options from the given definition into
 * StoredDynamicFilter, so the definition object itself is not kept.
 */
package com.ixderix.rf.config.filters.impl;

import com.ixderix.rf.config.filters.quick.DynamicFilter;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;

public final class ValidDynamicFilter extends StoredDynamicFilter implements DynamicFilter {
	
private final DynamicFilterHandler handler;

public ValidDynamicFilter(DynamicFilterDef filter, DynamicFilterHandler handler) {
	super(filter.getId(), filter.getFilterKeyStr(), filter.getSequence(), filter.isNaturallySorted(), filter.isReversedOrder(), filter.getOptions());
	this.handler = handler;
}

@Override
public DynamicFilterHandler getHandler() {
	return this.handler;
}

}
