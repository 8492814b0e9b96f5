/**
 * Eclipse null analysis treats unannotated types in this package as non-null.
 */
@NonNullByDefault
package com.ixderix.rf.config.filters.value;

import org.eclipse.jdt.annotation.NonNullByDefault;
