@NonNullByDefault
package com.ixderix.rf.collect.export.results.columns;

import org.eclipse.jdt.annotation.NonNullByDefault;
