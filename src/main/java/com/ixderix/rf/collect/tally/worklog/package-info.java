/**
 * Makes non-null the default for unannotated type uses in this package.
 */
@NonNullByDefault
package com.ixderix.rf.collect.tally.worklog;

import org.eclipse.jdt.annotation.NonNullByDefault;
