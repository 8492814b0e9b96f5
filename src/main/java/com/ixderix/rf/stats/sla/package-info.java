@NonNullByDefault
package com.ixderix.rf.stats.sla;

import org.eclipse.jdt.annotation.NonNullByDefault;
