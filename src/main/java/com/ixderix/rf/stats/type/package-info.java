/**
 * Parameters, returns and fields in this package are non-null unless marked Nullable.
 */
@NonNullByDefault
package com.ixderix.rf.stats.type;

import org.eclipse.jdt.annotation.NonNullByDefault;
