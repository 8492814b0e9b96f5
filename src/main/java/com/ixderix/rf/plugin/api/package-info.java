/**
 * Treats this package's declared types as non-null unless marked otherwise.
 */
@NonNullByDefault
package com.ixderix.rf.plugin.api;

import org.eclipse.jdt.annotation.NonNullByDefault;
