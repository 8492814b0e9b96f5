/**
 * Makes Eclipse null analysis treat unannotated types in this package as non-null.
 */
@NonNullByDefault
package com.ixderix.rf.config.store.ao;

import org.eclipse.jdt.annotation.NonNullByDefault;
