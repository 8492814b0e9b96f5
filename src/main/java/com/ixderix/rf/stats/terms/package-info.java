@NonNullByDefault
package com.ixderix.rf.stats.terms;

import org.eclipse.jdt.annotation.NonNullByDefault;
