/**
 * Makes every type in this package non-null unless it is marked Nullable.
 */
@NonNullByDefault
package com.ixderix.rf.config.filters;

import org.eclipse.jdt.annotation.NonNullByDefault;
