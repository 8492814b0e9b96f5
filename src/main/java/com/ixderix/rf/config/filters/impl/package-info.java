/**
 * Makes parameters, returns and fields in this package non-null by default for Eclipse null
 * analysis.
 */
@NonNullByDefault
package com.ixderix.rf.config.filters.impl;

import org.eclipse.jdt.annotation.NonNullByDefault;
