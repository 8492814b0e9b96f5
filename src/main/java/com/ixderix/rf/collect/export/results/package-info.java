@NonNullByDefault
package com.ixderix.rf.collect.export.results;

import org.eclipse.jdt.annotation.NonNullByDefault;
