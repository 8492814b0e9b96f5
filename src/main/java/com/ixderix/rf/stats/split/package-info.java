/**
 * Makes non-null the default for every location in this package.
 */
@NonNullByDefault
package com.ixderix.rf.stats.split;

import org.eclipse.jdt.annotation.NonNullByDefault;
