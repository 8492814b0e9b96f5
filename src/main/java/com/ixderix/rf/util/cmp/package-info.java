/**
 * Makes every declaration in this package non-null unless it is marked otherwise.
 */
@NonNullByDefault
package com.ixderix.rf.util.cmp;

import org.eclipse.jdt.annotation.NonNullByDefault;
