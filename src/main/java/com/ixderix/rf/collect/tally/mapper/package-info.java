/**
 * Treats array contents, fields, parameters and return types in this package as non-null unless
 * annotated otherwise.
 */
@NonNullByDefault({DefaultLocation.ARRAY_CONTENTS, DefaultLocation.FIELD, DefaultLocation.PARAMETER,
        DefaultLocation.RETURN_TYPE})
package com.ixderix.rf.collect.tally.mapper;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
