@NonNullByDefault
package com.ixderix.rf.plugin.rfsdd.org;

import org.eclipse.jdt.annotation.NonNullByDefault;
