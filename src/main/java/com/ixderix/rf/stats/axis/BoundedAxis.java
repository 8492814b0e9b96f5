package com.ixderix.rf.stats.axis;

import com.ixderix.rf.query.BoundingClause;

/**
 * Represents an axis which can produce bounds for queries
 */
public interface BoundedAxis< T > extends StatAxis< T > {
	
	/**
	 * Must return a clause, because the package non-null default applies here.
	 */
	BoundingClause getBoundingClause();
}
