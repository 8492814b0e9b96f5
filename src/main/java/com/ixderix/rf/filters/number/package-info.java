@NonNullByDefault
package com.ixderix.rf.filters.number;

import org.eclipse.jdt.annotation.NonNullByDefault;
