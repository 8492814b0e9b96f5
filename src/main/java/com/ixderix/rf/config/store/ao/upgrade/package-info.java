@NonNullByDefault
package com.ixderix.rf.config.store.ao.upgrade;

import org.eclipse.jdt.annotation.NonNullByDefault;
