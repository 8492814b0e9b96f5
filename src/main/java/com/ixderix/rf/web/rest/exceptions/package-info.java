/**
 * Treats types in this package as non-null unless marked otherwise.
 */
@NonNullByDefault
package com.ixderix.rf.web.rest.exceptions;

import org.eclipse.jdt.annotation.NonNullByDefault;
