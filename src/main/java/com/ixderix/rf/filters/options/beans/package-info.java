@NonNullByDefault
package com.ixderix.rf.filters.options.beans;

import org.eclipse.jdt.annotation.NonNullByDefault;
