/*
 * Stored static filter: id, order, label, color and JQL.
 */
package com.ixderix.rf.config.filters.quick;

import com.ixderix.rf.util.IntId;

public interface StaticFilterDef extends IntId {

	@Override
	Integer getId();

	Integer getSequence();

	String getLabel();

	String getColor();

	String getJql();

}
