@NonNullByDefault
package com.ixderix.rf.exceptions;

import org.eclipse.jdt.annotation.NonNullByDefault;
