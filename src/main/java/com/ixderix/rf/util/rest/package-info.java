/**
 * Eclipse null analysis treats each unannotated type use here as non-null.
 */
@NonNullByDefault
package com.ixderix.rf.util.rest;

import org.eclipse.jdt.annotation.NonNullByDefault;
