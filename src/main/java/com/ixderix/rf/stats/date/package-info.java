/**
 * Parameters, return values and fields in this package default to non-null.
 */
@NonNullByDefault
package com.ixderix.rf.stats.date;

import org.eclipse.jdt.annotation.NonNullByDefault;
