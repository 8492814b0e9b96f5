@NonNullByDefault
package com.ixderix.rf.filters.options;

import org.eclipse.jdt.annotation.NonNullByDefault;
