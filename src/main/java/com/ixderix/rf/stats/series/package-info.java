@NonNullByDefault
package com.ixderix.rf.stats.series;

import org.eclipse.jdt.annotation.NonNullByDefault;
