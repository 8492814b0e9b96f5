/*
 * Root axis contract: every axis only has to give its display name.
 */
package com.ixderix.rf.stats.axis;

import com.ixderix.rf.util.i18n.Msg;

public interface StatAxis< T > {
	
	Msg getAxisName();
	
}
