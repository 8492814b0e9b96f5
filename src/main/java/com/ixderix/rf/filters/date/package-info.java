/**
 * Makes types in the date filters package non-null by default.
 */
@NonNullByDefault
package com.ixderix.rf.filters.date;

import org.eclipse.jdt.annotation.NonNullByDefault;
