@NonNullByDefault
package com.ixderix.rf.filters.options.handlers;

import org.eclipse.jdt.annotation.NonNullByDefault;
