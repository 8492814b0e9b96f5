/**
 * Clears the default non-null assumption, leaving unannotated types here unspecified.
 */
@NonNullByDefault({})
package com.ixderix.rf.util;

import org.eclipse.jdt.annotation.NonNullByDefault;
