/**
 * Makes non-null the default throughout this package; Nullable annotations mark the exceptions.
 */
@NonNullByDefault
package com.ixderix.rf.helpers;

import org.eclipse.jdt.annotation.NonNullByDefault;
