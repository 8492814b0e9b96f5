/**
 * Treats unannotated parameters, returns and fields here as non-null.
 */
@NonNullByDefault
package com.ixderix.rf.stats.axis.item;

import org.eclipse.jdt.annotation.NonNullByDefault;
