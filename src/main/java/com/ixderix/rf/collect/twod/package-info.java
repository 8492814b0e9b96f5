/**
 * Makes fields, parameters, return types and array contents non-null by default throughout this
 * package.
 */
@NonNullByDefault({DefaultLocation.ARRAY_CONTENTS, DefaultLocation.FIELD, DefaultLocation.PARAMETER,
        DefaultLocation.RETURN_TYPE})
package com.ixderix.rf.collect.twod;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
