/**
 * Clears the package-wide Eclipse non-null default, so nullness is declared per class or member.
 */
@NonNullByDefault({})
package com.ixderix.rf.util.jql;

import org.eclipse.jdt.annotation.NonNullByDefault;
