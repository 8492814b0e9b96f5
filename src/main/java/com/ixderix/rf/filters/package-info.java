/**
 * Makes types in the filters package non-null by default.
 */
@NonNullByDefault
package com.ixderix.rf.filters;

import org.eclipse.jdt.annotation.NonNullByDefault;
