@NonNullByDefault
package com.ixderix.rf.stats.vals.tally;

import org.eclipse.jdt.annotation.NonNullByDefault;
