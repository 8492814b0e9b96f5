/**
 * Makes unannotated types in this package non-null by default for Eclipse null analysis.
 */
@NonNullByDefault
package com.ixderix.rf.stats.worklog;

import org.eclipse.jdt.annotation.NonNullByDefault;
