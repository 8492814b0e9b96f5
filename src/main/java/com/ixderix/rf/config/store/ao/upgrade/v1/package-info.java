@NonNullByDefault
package com.ixderix.rf.config.store.ao.upgrade.v1;

import org.eclipse.jdt.annotation.NonNullByDefault;
