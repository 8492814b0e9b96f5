/**
 * Makes non-null the default here; nullable values carry explicit annotations.
 */
@NonNullByDefault
package com.ixderix.rf.config.app;

import org.eclipse.jdt.annotation.NonNullByDefault;
