/**
 * Makes every type use in this package non-null by default for Eclipse null analysis.
 */
@NonNullByDefault
package com.ixderix.rf.util.lucene;

import org.eclipse.jdt.annotation.NonNullByDefault;
