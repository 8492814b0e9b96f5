/**
 * Types in this package are non-null unless annotated Nullable.
 */
@NonNullByDefault
package com.ixderix.rf.collect.table;

import org.eclipse.jdt.annotation.NonNullByDefault;
