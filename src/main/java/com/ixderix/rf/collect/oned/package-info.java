/**
 * Makes fields, parameters, return types and array elements in this package non-null unless they
 * are annotated otherwise.
 */
@NonNullByDefault({DefaultLocation.ARRAY_CONTENTS, DefaultLocation.FIELD, DefaultLocation.PARAMETER,
        DefaultLocation.RETURN_TYPE})
package com.ixderix.rf.collect.oned;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
