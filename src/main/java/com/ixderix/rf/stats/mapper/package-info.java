@NonNullByDefault
package com.ixderix.rf.stats.mapper;

import org.eclipse.jdt.annotation.NonNullByDefault;
