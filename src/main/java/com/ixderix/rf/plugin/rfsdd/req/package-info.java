@NonNullByDefault
package com.ixderix.rf.plugin.rfsdd.req;

import org.eclipse.jdt.annotation.NonNullByDefault;
