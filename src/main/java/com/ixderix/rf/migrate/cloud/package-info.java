/**
 * Makes non-null the default nullness for declarations in this package.
 */
@NonNullByDefault
package com.ixderix.rf.migrate.cloud;

import org.eclipse.jdt.annotation.NonNullByDefault;
