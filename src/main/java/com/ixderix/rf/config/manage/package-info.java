/**
 * Makes unannotated parameters, returns and fields in this package non-null by default.
 */
@NonNullByDefault
package com.ixderix.rf.config.manage;

import org.eclipse.jdt.annotation.NonNullByDefault;
