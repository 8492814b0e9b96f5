/**
 * Makes Eclipse null analysis treat unannotated types here as non-null by default.
 */
@NonNullByDefault
package com.ixderix.rf.util.i18n;

import org.eclipse.jdt.annotation.NonNullByDefault;
