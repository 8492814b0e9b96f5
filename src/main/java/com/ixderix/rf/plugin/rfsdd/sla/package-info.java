@NonNullByDefault
package com.ixderix.rf.plugin.rfsdd.sla;

import org.eclipse.jdt.annotation.NonNullByDefault;
