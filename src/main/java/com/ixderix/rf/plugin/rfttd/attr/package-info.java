@NonNullByDefault
package com.ixderix.rf.plugin.rfttd.attr;

import org.eclipse.jdt.annotation.NonNullByDefault;
