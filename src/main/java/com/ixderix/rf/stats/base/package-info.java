/**
 * Declares non-null as the default for Eclipse null analysis in this package.
 */
@NonNullByDefault
package com.ixderix.rf.stats.base;

import org.eclipse.jdt.annotation.NonNullByDefault;
