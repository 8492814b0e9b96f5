@NonNullByDefault
package com.ixderix.rf.stats.vals.sla;

import org.eclipse.jdt.annotation.NonNullByDefault;
