/**
 * Makes types in this package non-null by default unless marked Nullable.
 */
@NonNullByDefault
package com.ixderix.rf.lifecycle;

import org.eclipse.jdt.annotation.NonNullByDefault;
