/**
 * Eclipse null analysis treats unannotated types in this package as non-null.
 */
@NonNullByDefault
package com.ixderix.rf.config.filters.series;

import org.eclipse.jdt.annotation.NonNullByDefault;
