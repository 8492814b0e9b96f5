/**
 * Applies Eclipse's non-null default to each type use in this package's declarations.
 */
@NonNullByDefault
package com.ixderix.rf.web;

import org.eclipse.jdt.annotation.NonNullByDefault;
