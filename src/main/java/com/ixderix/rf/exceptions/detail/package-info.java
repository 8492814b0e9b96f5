@NonNullByDefault
package com.ixderix.rf.exceptions.detail;

import org.eclipse.jdt.annotation.NonNullByDefault;
