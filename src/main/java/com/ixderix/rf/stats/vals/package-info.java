@NonNullByDefault
package com.ixderix.rf.stats.vals;

import org.eclipse.jdt.annotation.NonNullByDefault;
