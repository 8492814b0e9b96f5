@NonNullByDefault
package com.ixderix.rf.web.rest.base;

import org.eclipse.jdt.annotation.NonNullByDefault;
