@NonNullByDefault
package com.ixderix.rf.stats.vals.display;

import org.eclipse.jdt.annotation.NonNullByDefault;
