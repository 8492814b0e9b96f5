/**
 * Makes types in this package non-null by default unless annotated otherwise.
 */
@NonNullByDefault
package com.ixderix.rf.stats.gauge;

import org.eclipse.jdt.annotation.NonNullByDefault;
