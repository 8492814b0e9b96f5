/*
 * Dynamic-filter definition bound to a handler, which supplies the filter's key.
 */
package com.ixderix.rf.config.filters.quick;

import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;

public interface DynamicFilter extends DynamicFilterDef {

	/**
	 * The key comes from the handler each time it is called, not from the definition's stored key
	 * string.
	 */
	default DynamicFilterKey getFilterKey() {
		return getHandler().getKey();
	}

	DynamicFilterHandler getHandler();

}
