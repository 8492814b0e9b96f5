package com.ixderix.rf.stats.axis;

import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.stats.axis.item.AxisItem;

import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault({ DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
public interface ClausesStatAxis< T, S extends AxisItem< T > > extends SimpleStatAxis< T > {
	
	boolean hasWorklogClauses();
	
	/**
	 * Get list of all relevant clause arguments ordered in the same order they should be displayed on the chart.
	 */
	List< @NonNull S > getOrderedClauseItems();
	
	/**
	 * Optional clause item to use for clauses that don't match any specific label clause given.
	 */
	Optional< S > optNoneItem();
	
	// Implementations may accept only their own item subclass; SmartFilterStatAxis asserts and
	// casts.
	QuickFilterClause getSplitClause( @NonNull S axisItem );
}
