/**
 * Makes unannotated types in this package non-null by default.
 */
@NonNullByDefault
package com.ixderix.rf.web.rest.config;

import org.eclipse.jdt.annotation.NonNullByDefault;
