@NonNullByDefault
package com.ixderix.rf.web.rest.beans.info;

import org.eclipse.jdt.annotation.NonNullByDefault;
