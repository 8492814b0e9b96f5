/**
 * Makes every declaration in this package non-null by default for Eclipse null analysis.
 */
@NonNullByDefault
package com.ixderix.rf.util.bitset;

import org.eclipse.jdt.annotation.NonNullByDefault;
