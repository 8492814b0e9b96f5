/**
 * Marks every type in this package as non-null unless it is annotated otherwise.
 */
@NonNullByDefault
package com.ixderix.rf.web.rest.resource;

import org.eclipse.jdt.annotation.NonNullByDefault;

// ======================================================================================================================================
