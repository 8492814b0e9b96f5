@NonNullByDefault
package com.ixderix.rf.config.store.ao.entities;

import org.eclipse.jdt.annotation.NonNullByDefault;
