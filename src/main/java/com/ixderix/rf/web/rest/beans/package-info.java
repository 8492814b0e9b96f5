@NonNullByDefault
package com.ixderix.rf.web.rest.beans;

import org.eclipse.jdt.annotation.NonNullByDefault;
