/**
 * Makes declarations in this package non-null unless they are marked otherwise.
 */
@NonNullByDefault
package com.ixderix.rf.exceptions.missing;

import org.eclipse.jdt.annotation.NonNullByDefault;
