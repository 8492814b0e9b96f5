/**
 * Types here count as non-null unless marked nullable, checked by Eclipse null analysis.
 */
@NonNullByDefault
package com.ixderix.rf.web.actions;

import org.eclipse.jdt.annotation.NonNullByDefault;
