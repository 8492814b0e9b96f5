/**
 * The empty location set turns off non-null defaults for this package's unannotated types.
 */
@NonNullByDefault({})
package com.ixderix.rf.util.func;

import org.eclipse.jdt.annotation.NonNullByDefault;
