@NonNullByDefault
package com.ixderix.rf.util.json;

import org.eclipse.jdt.annotation.NonNullByDefault;
