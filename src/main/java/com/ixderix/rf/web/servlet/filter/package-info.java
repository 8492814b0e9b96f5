/**
 * Non-null by default for the servlet filter package.
 */
@NonNullByDefault
package com.ixderix.rf.web.servlet.filter;

import org.eclipse.jdt.annotation.NonNullByDefault;
