/**
 * Makes JDT null analysis treat unannotated parameters, returns and fields here as non-null.
 */
@NonNullByDefault
package com.ixderix.rf.filters.options.clause;

import org.eclipse.jdt.annotation.NonNullByDefault;
