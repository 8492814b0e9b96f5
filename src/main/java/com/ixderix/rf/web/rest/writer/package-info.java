/**
 * Non-null by default for the body writers in this package.
 */
@NonNullByDefault
package com.ixderix.rf.web.rest.writer;

import org.eclipse.jdt.annotation.NonNullByDefault;
