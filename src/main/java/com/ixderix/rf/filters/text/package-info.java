/**
 * Treats every unannotated type use in this package as non-null.
 */
@NonNullByDefault
package com.ixderix.rf.filters.text;

import org.eclipse.jdt.annotation.NonNullByDefault;
