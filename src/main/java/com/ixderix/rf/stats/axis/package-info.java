/**
 * Sets non-null as the package default; some types narrow it with their own NonNullByDefault.
 */
@NonNullByDefault
package com.ixderix.rf.stats.axis;

import org.eclipse.jdt.annotation.NonNullByDefault;
