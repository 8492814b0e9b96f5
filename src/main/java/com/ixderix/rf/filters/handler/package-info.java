@NonNullByDefault
package com.ixderix.rf.filters.handler;

import org.eclipse.jdt.annotation.NonNullByDefault;
