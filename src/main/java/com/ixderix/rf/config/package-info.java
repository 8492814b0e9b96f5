/**
 * Makes non-null the default here; nullable values carry explicit annotations.
 */
@NonNullByDefault
package com.ixderix.rf.config;

import org.eclipse.jdt.annotation.NonNullByDefault;
