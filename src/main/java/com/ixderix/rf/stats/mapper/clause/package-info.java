/**
 * Makes non-null the default for types in this package unless marked Nullable.
 */
@NonNullByDefault
package com.ixderix.rf.stats.mapper.clause;

import org.eclipse.jdt.annotation.NonNullByDefault;
