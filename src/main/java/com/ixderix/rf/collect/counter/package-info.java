/**
 * Makes Eclipse null analysis treat unannotated types here as non-null.
 */
@NonNullByDefault
package com.ixderix.rf.collect.counter;

import org.eclipse.jdt.annotation.NonNullByDefault;
