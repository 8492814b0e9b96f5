@NonNullByDefault
package com.ixderix.rf.migrate;

import org.eclipse.jdt.annotation.NonNullByDefault;
