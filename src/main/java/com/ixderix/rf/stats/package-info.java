/**
 * Sets non-null as the default nullness for this package's declarations.
 */
@NonNullByDefault
package com.ixderix.rf.stats;

import org.eclipse.jdt.annotation.NonNullByDefault;
