/**
 * Makes this package's types non-null unless marked Nullable.
 */
@NonNullByDefault
package com.ixderix.rf.collect.series;

import org.eclipse.jdt.annotation.NonNullByDefault;
