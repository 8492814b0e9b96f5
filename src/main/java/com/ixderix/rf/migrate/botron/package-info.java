@NonNullByDefault
package com.ixderix.rf.migrate.botron;

import org.eclipse.jdt.annotation.NonNullByDefault;
