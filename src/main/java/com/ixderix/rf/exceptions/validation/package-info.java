/**
 * Makes parameters, return values and fields in this package non-null unless they are marked
 * Nullable.
 */
@NonNullByDefault
package com.ixderix.rf.exceptions.validation;

import org.eclipse.jdt.annotation.NonNullByDefault;
