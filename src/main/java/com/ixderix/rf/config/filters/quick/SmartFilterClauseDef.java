/*
 * Stored clause: id, order, optional CSS color and label, and its JQL.
 */
package com.ixderix.rf.config.filters.quick;

import org.eclipse.jdt.annotation.Nullable;

public interface SmartFilterClauseDef  {
	

	Integer getId();

	Integer getSequence();

	@Nullable String getCssColor();

	@Nullable String getLabel();

	String getJql();

}
