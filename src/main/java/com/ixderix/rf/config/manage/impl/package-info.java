/**
 * Makes Eclipse null analysis treat unannotated types in this package as non-null.
 */
@NonNullByDefault
package com.ixderix.rf.config.manage.impl;

import org.eclipse.jdt.annotation.NonNullByDefault;
