/**
 * Makes unannotated types in this package non-null by default.
 */
@NonNullByDefault
package com.ixderix.rf.web.rest.beans.rf;

import org.eclipse.jdt.annotation.NonNullByDefault;
