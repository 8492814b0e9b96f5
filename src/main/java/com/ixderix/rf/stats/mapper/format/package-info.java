/**
 * Every type use in this package is non-null unless annotated otherwise.
 */
@NonNullByDefault
package com.ixderix.rf.stats.mapper.format;

import org.eclipse.jdt.annotation.NonNullByDefault;
