/**
 * Makes unannotated parameters, returns and fields in this package non-null for Eclipse null
 * analysis.
 */
@NonNullByDefault
package com.ixderix.rf.util.collections;

import org.eclipse.jdt.annotation.NonNullByDefault;
