/**
 * Sets Eclipse null analysis to treat unannotated types in this package as non-null; class-level
 * annotations replace this default.
 */
@NonNullByDefault
package com.ixderix.rf.collect.lucene;

import org.eclipse.jdt.annotation.NonNullByDefault;
