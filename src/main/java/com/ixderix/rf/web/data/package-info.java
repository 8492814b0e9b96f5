/**
 * Makes Eclipse null analysis treat unannotated types in this package as non-null.
 */
@NonNullByDefault
package com.ixderix.rf.web.data;

import org.eclipse.jdt.annotation.NonNullByDefault;
