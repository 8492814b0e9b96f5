@NonNullByDefault
package com.ixderix.rf.collect.issues;

import org.eclipse.jdt.annotation.NonNullByDefault;
