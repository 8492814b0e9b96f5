@NonNullByDefault
package com.ixderix.rf.config.filters.quick;

import org.eclipse.jdt.annotation.NonNullByDefault;
