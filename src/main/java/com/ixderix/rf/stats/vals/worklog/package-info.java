@NonNullByDefault
package com.ixderix.rf.stats.vals.worklog;

import org.eclipse.jdt.annotation.NonNullByDefault;
