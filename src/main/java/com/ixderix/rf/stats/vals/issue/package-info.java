@NonNullByDefault
package com.ixderix.rf.stats.vals.issue;

import org.eclipse.jdt.annotation.NonNullByDefault;
